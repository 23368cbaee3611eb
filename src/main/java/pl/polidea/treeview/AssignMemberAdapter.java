/*
 * Shows a tree of assigned people in which each row can be checked, and keeps the checked rows in
 * the selection list passed in by the caller. Each tree node id is also the index into ListData
 * and ListIds, so both lists must have an entry for every id the tree state manager holds.
 * updateView fills a row and picks its check label, whose tag of checked, unchecked or disabled
 * then steers the click handler. A click changes the selection, cascades to the children through
 * ChangeState, refreshes the list and reports the clicked row to the listener.
 */
package pl.polidea.treeview;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.Utils;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.MyTeamRepository;
import com.valtarex.image.ImageLoader;
import com.valtarex.people.R;
import com.valtarex.sync.AssignedPerson;
import com.valtarex.views.CustomLabel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AssignMemberAdapter extends AbstractTreeViewAdapter<Long> {

	/**
	 * This is the same list object the caller passed, so additions and removals here are seen by
	 * the caller.
	 */
	private final List<String> selected;
	ArrayList<AssignedPerson> ListData;
	ArrayList<String> ListIds;
	TreeStateManager<Long> treeStateManager;
	Context context;
	public String lastSelectedId = "";
	DatabaseHelper dbHelper;
	MyTeamRepository movementRepo;
	OnHandleClickListener mClickListener;
	ImageLoader imageLoader;
	int ColorRed;
	int ColorBlack;
	int ColorWhite;
	int ColorGreen;
	int ColorTransparent;
	int ColorYellow;
	int ColorGray;
	int ColorBlue;
	Drawable bgSelected;
	String checked;
	String unchecked;
	String disabled;
	boolean DownloadImages;
	
public class NodeInfo{
	public String name;
	public String id;
}
	public AssignMemberAdapter(Context context, List<String> myselected,
			TreeStateManager<Long> treeStateManager, int numberOfLevels, ArrayList<String> myListIds,
			ArrayList<AssignedPerson> myListData, OnHandleClickListener listener) {
		super((Activity) context, treeStateManager, numberOfLevels);
		this.context = context;
		selected = myselected;
		ListData = myListData;
		ListIds = myListIds;
		this.treeStateManager = treeStateManager;
		dbHelper = new DatabaseHelper(context);
		movementRepo = new MyTeamRepository(dbHelper);
		this.mClickListener = listener;
		this.imageLoader = new ImageLoader(this.context); 
		ColorRed = context.getResources().getColor(R.color.error_stroke_color);
		ColorBlack = context.getResources().getColor(R.color.black);
		ColorWhite = context.getResources().getColor(R.color.white);
		ColorGreen = context.getResources().getColor(R.color.greenyellow);
		ColorTransparent = context.getResources().getColor(R.color.float_transparent);
		ColorYellow = context.getResources().getColor(R.color.yellow);
		ColorGray = context.getResources().getColor(R.color.gray);
		ColorBlue = context.getResources().getColor(R.color.label);
		bgSelected = context.getResources().getDrawable(R.drawable.tab_selected);
		checked = context.getResources().getString(R.string.icon_check_square);
		unchecked = context.getResources().getString(R.string.icon_uncheck_square);
		disabled = context.getResources().getString(R.string.icon_close_image);
		// Boolean.valueOf gives true only for the text true, ignoring case, so a missing setting
		// or any other value turns images off.
		DownloadImages = Boolean.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.DownloadImages));
	}

	@Override
	public LinearLayout updateView(View view, TreeNodeInfo<Long> treeNodeInfo) {
		LinearLayout viewLayout = (LinearLayout) view;
		final CustomLabel lblCheck = (CustomLabel) viewLayout.findViewById(R.id.lblCheck1);
		
		TextView lblColumn = (TextView) viewLayout.findViewById(R.id.tree_view_item_level);
		ImageView imgImage = (ImageView) viewLayout.findViewById(R.id.imgImage);
		TextView lblColumn1 = (TextView) viewLayout.findViewById(R.id.lblColumn1);
		TextView lblTask = (TextView) viewLayout.findViewById(R.id.lblTask);
		Button btnOnline = (Button) viewLayout.findViewById(R.id.btnOnline);
		LinearLayout layoutImage = (LinearLayout) viewLayout.findViewById(R.id.layoutImage);
		LinearLayout layoutExcludeTracking = (LinearLayout) view.findViewById(R.id.layoutExcludeTracking);
		
		// All row values come from the ListData entry at the node's tree id, and an id outside the
		// list throws.
		final String RowId = ListData.get(treeNodeInfo.getId().intValue()).RowId.toString();
		String FullName = ListData.get(treeNodeInfo.getId().intValue()).FullName;
		String categoryName = ListData.get(treeNodeInfo.getId().intValue()).CategoryName;
		String memberId = ListData.get(treeNodeInfo.getId().intValue()).MemberId;
		String status = ListData.get(treeNodeInfo.getId().intValue()).ProductivityStatus;
		boolean nodeExcludeTracking = ListData.get(treeNodeInfo.getId().intValue()).ExcludeTracking;
		String imageId = ListData.get(treeNodeInfo.getId().intValue()).ImageID;
		lblColumn.setText("");
		lblColumn1.setText(FullName  + " ( "+ memberId + " )");
		lblTask.setText(categoryName);
		layoutExcludeTracking.setVisibility(nodeExcludeTracking ? View.VISIBLE : View.GONE);
		// Starts true and is cleared only for idle, inactive and active, so any other status, such
		// as offsite, leaves the row gray and disabled. The status must not be null.
		boolean IsEmployeeOffsite = true;
		if(status.equals("idle")){
			btnOnline.setTextColor(ColorRed);
			IsEmployeeOffsite = false;
		}
		else if(status.equals("inactive")){
			btnOnline.setTextColor(ColorYellow);
			IsEmployeeOffsite = false;			
		}
		else if(status.equals("active")){
			btnOnline.setTextColor(ColorGreen);
			IsEmployeeOffsite = false;	
		}
		else{
			btnOnline.setTextColor(ColorGray);
		}

		boolean nodeDownloadImages = DownloadImages;
		if (nodeDownloadImages){
			layoutImage.setVisibility(View.VISIBLE);
			// A row image is loaded only when the id is non-null and not the text null; otherwise
			// any earlier image in the view is cleared.
			if (imageId != null && imageId.equals("null") == false){
				this.imageLoader.Sync = true;
				this.imageLoader.REQUIRED_SIZE = 200;
				this.imageLoader.DisplayImage(imageId, imgImage);
			}
			else{
				imgImage.setImageDrawable(null);
			}
		}
		else{
			layoutImage.setVisibility(View.GONE);
		}
		final NodeInfo newNode = new NodeInfo();
		newNode.id = ListIds.get(treeNodeInfo.getId().intValue());
		newNode.name = ListData.get(treeNodeInfo.getId().intValue()).FullName;
		// A selected row shows checked even when it would otherwise be disabled, because the
		// selection check comes first.
		if (selected.contains(RowId)) {
			lblCheck.setText(checked);
			lblCheck.setTag("checked");
			Utils.SpanTextView(lblCheck);
			lblCheck.setTextColor(ColorBlue);
		}
		else if (IsEmployeeOffsite || nodeExcludeTracking) {
			lblCheck.setText(disabled);
			lblCheck.setTag("disabled");
			Utils.SpanTextView(lblCheck);
			lblCheck.setTextColor(ColorGray);
		} 
		else {
			lblCheck.setText(unchecked);
			lblCheck.setTag("unchecked");
			Utils.SpanTextView(lblCheck);
			lblCheck.setTextColor(ColorBlue);
		}
		// Clicks on a disabled label do nothing, since only the checked and unchecked tags are
		// handled.
		lblCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {     
				// The selection and the subtree are updated before notifyDataSetChanged, so the
				// refreshed rows read the new state. The listener then gets code 0 for unchecked
				// or 1 for checked, with a list holding only this row's RowId and not the children
				// changed by ChangeState.
				if(lblCheck.getTag().toString().equals("checked")){
					changeSelected(false,RowId);
					ChangeState(treeNodeInfo.getId(), false);				
					notifyDataSetChanged();
					lblCheck.setText(unchecked);
					lblCheck.setTag("unchecked");
					Utils.SpanTextView(lblCheck);
					List<String> reportedIds = new ArrayList<>();
	                reportedIds.add(RowId);
					mClickListener.handleItem(0, reportedIds);
				}
				else if(lblCheck.getTag().toString().equals("unchecked")){
					changeSelected(true,RowId);
					ChangeState(treeNodeInfo.getId(), true);					
					notifyDataSetChanged();
					lblCheck.setText(checked);    	
					lblCheck.setTag("checked");
					Utils.SpanTextView(lblCheck);
					List<String> reportedIds = new ArrayList<>();
	                reportedIds.add(RowId);
					mClickListener.handleItem(1, reportedIds);
				}		
			}
		});
		return viewLayout;
	}

	@Override
	public void handleItemClick(View view, Object id) {
		final Long longId = (Long) id;
		final TreeNodeInfo<Long> info = getManager().getNodeInfo(longId);
		// Rows with children get the base class handling, while a tap on a leaf row acts as a tap
		// on its check label.
		if (info.isWithChildren()) {
			super.handleItemClick(view, id);
		} else {
			ViewGroup vg = (ViewGroup) view;
			CustomLabel cb = (CustomLabel) vg
					.findViewById(R.id.lblCheck1);	
			cb.performClick();
		}
	}

	@Override
	public View getNewChildView(TreeNodeInfo<Long> treeNodeInfo) {
		// The new row is inflated without a parent and then filled by updateView.
		final LinearLayout viewLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.tree_view_item_allocate, null);
		return updateView(viewLayout, treeNodeInfo);
	}

	@Override
	public long getItemId(int position) {
		return getTreeId(position);
	}

	/**
	 * Gives text such as Node 3 followed by the hierarchy description in list form.
	 */
	private String getDescription(final long id) {
		return "Node " + id
				+ Arrays.asList(getManager().getHierarchyDescription(id));
	}

	/**
	 * add skips an id that is already present, and remove drops only the first match.
	 */
	private void changeSelected(final boolean isChecked, String id) {
		if (isChecked) {
			if (!selected.contains(id))
				selected.add(id);
		}
		else 
			selected.remove(id);
	}

	/**
	 * Walks every descendant of TreeId depth first and adds or removes each one's ListIds entry in
	 * the selection, leaving the node itself to the caller. The children are copied to an array
	 * before the loop walks them.
	 */
	public void ChangeState(Long TreeId, Boolean Checked) {

		Long[] Tree = new Long[treeStateManager.getChildren(TreeId).size()];
		treeStateManager.getChildren(TreeId).toArray(Tree);
		for (Long curId : Tree) {
			String CurrentId = ListIds.get(curId.intValue());
			String status = ListData.get(curId.intValue()).ProductivityStatus;
			boolean excludeTracking = ListData.get(curId.intValue()).ExcludeTracking;
			// A child that is offsite or excluded from tracking is not changed, yet its own
			// children still are. For example, checking a parent whose offsite child has one
			// active grandchild selects only the grandchild.
			if(status.equals("offsite") == false && excludeTracking == false){
				changeSelected(Checked, CurrentId);
			}
			ChangeState(curId, Checked);
		}

		// Checking opens every level below the node, and unchecking closes its children.
		if (Checked) 
			treeStateManager.expandEverythingBelow(TreeId);
		else
			treeStateManager.collapseChildren(TreeId);
	}
}
