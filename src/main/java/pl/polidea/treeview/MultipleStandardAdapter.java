/*
 * Shows a tree of named nodes with a check box on each row, and keeps the checked node ids in the
 * caller's list. Tree node ids index ListData for names and ListIds for ids. A check box click
 * adds or removes the node and every descendant, with no filtering, then refreshes the list.
 * SetSelected finds the tree node whose id matches the shared FieldId through FindTreeNodeId,
 * which writes its result to a shared static field, and then expands the tree above it.
 */
package pl.polidea.treeview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.people.R;
import com.valtarex.sync.sharedRespository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultipleStandardAdapter extends AbstractTreeViewAdapter<Long> {

	private final List<String> selected;
	ArrayList<String> ListData;
	ArrayList<String> ListIds;
	TreeStateManager<Long> treeStateManager;
	public String lastSelectedId = "";
	DatabaseHelper dbHelper;
	int ColorTransparent;
	Drawable bgSelected;
	AlertDialog pwDialog;
	
public class NodeInfo{
	public String name;
	public String id;
}
	/**
	 * selectedIds is the caller's list and is changed in place.
	 */
	public MultipleStandardAdapter(Activity activity,AlertDialog pwDialogParam, List<String> selectedIds,
			TreeStateManager<Long> treeStateManager, int numberOfLevels, ArrayList<String> nodeIds, ArrayList<String> nodeNames) {
		super(activity, treeStateManager, numberOfLevels);
		selected = selectedIds;
		ListData = nodeNames;
		ListIds = nodeIds;
		pwDialog = pwDialogParam;
		this.treeStateManager = treeStateManager;
		dbHelper = new DatabaseHelper(activity);
		ColorTransparent = activity.getResources().getColor(R.color.float_transparent);
		bgSelected = activity.getResources().getDrawable(R.drawable.tab_selected);
	}

	private String getDescription(final long id) {
		return "Node " + id
				+ Arrays.asList(getManager().getHierarchyDescription(id));
	}

	@Override
	public View getNewChildView(TreeNodeInfo<Long> treeNodeInfo) {
		final LinearLayout viewLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.tree_view_item, null);
		return updateView(viewLayout, treeNodeInfo);
	}

	@Override
	public LinearLayout updateView(View view, TreeNodeInfo<Long> treeNodeInfo) {
		LinearLayout viewLayout = (LinearLayout) view;
		TextView descriptionView = (TextView) viewLayout
				.findViewById(R.id.tree_view_item_description);
		TextView levelView = (TextView) viewLayout
				.findViewById(R.id.tree_view_item_level);
		TextView statusView = (TextView) viewLayout
				.findViewById(R.id.tree_view_item_status);
		final CheckBox cb = (CheckBox) viewLayout
				.findViewById(R.id.tree_view_item_checkbox);
		descriptionView.setText(ListData.get(treeNodeInfo.getId().intValue()));
		levelView.setText("");
		final NodeInfo newNode = new NodeInfo();
		newNode.id = ListIds.get(treeNodeInfo.getId().intValue());
		newNode.name = ListData.get(treeNodeInfo.getId().intValue());
		// The row's id and name travel on the check box tag.
		cb.setTag(newNode);

		// The box state is rebuilt from the selection list each time the row is filled.
		if (selected.contains(newNode.id))
		{
			cb.setChecked(true);
		} 
		else
		{
			cb.setChecked(false);
		}
		cb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{       
			    // The toggle direction comes from membership in the selection list, not from the
			    // box state. The node itself is changed here, and its descendants through
			    // ChangeState, before the refresh.
			    if (selected.contains(newNode.id))
				{
			    	changeSelected(false, newNode.id); 
			        ChangeState(treeNodeInfo.getId(), false);   	
					notifyDataSetChanged();
					cb.setChecked(true);
				}
				else
				{
					changeSelected(true, newNode.id); 
				    ChangeState(treeNodeInfo.getId(), true);
					notifyDataSetChanged();
					cb.setChecked(false);
				}									
			}
		});
		return viewLayout;
	}

	@Override
	public void handleItemClick(View view, Object id) {
		final Long longId = (Long) id;
		final TreeNodeInfo<Long> info = getManager().getNodeInfo(longId);
		// Parent rows get the base class handling, while a tap on a leaf row clicks its check box.
		if (info.isWithChildren()) {
			super.handleItemClick(view, id);
		} else {
			ViewGroup vg = (ViewGroup) view;
			CheckBox cb = (CheckBox) vg
					.findViewById(R.id.tree_view_item_checkbox);	
			cb.performClick();
		}
	}

	@Override
	public long getItemId(int position) {
		return getTreeId(position);
	}

	private void changeSelected(final boolean isChecked, String id) {
		if (isChecked) {
			if (!selected.contains(id))
				selected.add(id);
		} else 
			selected.remove(id);
	}

	/**
	 * Every descendant's ListIds entry is added or removed, depth first, and the node is then
	 * expanded fully or its children are collapsed.
	 */
	public void ChangeState(Long TreeId, Boolean Checked) {
		Long[] Tree = new Long[treeStateManager.getChildren(TreeId).size()];
		treeStateManager.getChildren(TreeId).toArray(Tree);
		for (Long curId : Tree) {
			String CurrentId = ListIds.get(curId.intValue());
			changeSelected(Checked, CurrentId);
			ChangeState(curId, Checked);
		}

		if (Checked) 
			treeStateManager.expandEverythingBelow(TreeId);
		else
			treeStateManager.collapseChildren(TreeId);
	}

	/**
	 * Searches depth first below parentLongId for the node whose ListIds entry equals Id, and
	 * stores its tree id in sharedRespository.TreeNodeId. The return ends only the current level,
	 * so the outer loops go on. With unique ids the single match is the result, and with no match
	 * the field is left as it was.
	 */
	public void FindTreeNodeId(String Id, Long parentLongId){
		Long[] Tree = new Long[treeStateManager.getChildren(parentLongId).size()];
		treeStateManager.getChildren(parentLongId).toArray(Tree);
		for (Long curId : Tree) {
			String CookieId = ListIds.get(curId.intValue());
			if(CookieId.equals(Id)){
				sharedRespository.TreeNodeId = curId;
				return;
			}
			else{
				this.FindTreeNodeId(Id, curId);
			}
		}
	}
	
	public void SetSelected(Context context){
		try {
			ColorTransparent = context.getResources().getColor(R.color.float_transparent);
			bgSelected = context.getResources().getDrawable(R.drawable.tab_selected);
			// The field is cleared first, so a missing match leaves it null and the expand step is
			// skipped. Any exception in this method is ignored.
			sharedRespository.TreeNodeId = null;
			if(sharedRespository.FieldId != null){  
				// The search starts with a null parent id and compares ids as text.
				this.FindTreeNodeId(sharedRespository.FieldId.toString(), null);
				if(sharedRespository.TreeNodeId != null){
					lastSelectedId = sharedRespository.FieldId.toString();
					treeStateManager.expandEverythingAbove(sharedRespository.TreeNodeId.longValue());
				}
			}
		} 
		catch (Exception e) {}
	}
}
