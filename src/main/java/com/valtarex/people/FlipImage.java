/*
 * Reads the current project's image rows once in onCreate and pages through them with a ViewPager.
 * For each page the adapter builds a new ImageView and passes the stored image value to
 * ImageLoader. Swipes and button taps both change the page, and onPageSelected then calls
 * ShowPosition to update the counter and the button states.
 */
package com.valtarex.people;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.ImageRepository;
import com.valtarex.image.ImageLoader;
import com.valtarex.sync.AssetImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the images of the current project (setting Project), one image per page. Swipe
 * or use Previous / Next.
 */
public class FlipImage extends BaseActivity implements View.OnClickListener {

    ViewPager pagerImages;
    TextView lblPosition;
    Button btnPrevious, btnNext;

    /**
     * Starts empty, so the pager and the counter still work when no project is set.
     */
    List<AssetImage> imageList = new ArrayList<>();
    ImageLoader imageLoader;

    DatabaseHelper dbHelper = new DatabaseHelper(this);
    ImageRepository imageRepo = new ImageRepository(dbHelper);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_flip_image);

        ExceptionHandler.Set(this);

        pagerImages = (ViewPager) findViewById(R.id.pagerImages);
        lblPosition = (TextView) findViewById(R.id.lblPosition);

        btnPrevious = (Button) findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);

        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

        // The stored values are server URLs, as on the project details.
        imageLoader = new ImageLoader(this);
        imageLoader.Sync = true;
        imageLoader.stub_id = R.drawable.no_image_available;
        // Images are loaded at the screen's pixel width.
        imageLoader.REQUIRED_SIZE = getResources().getDisplayMetrics().widthPixels;

        // Without a Project setting the list stays empty and the label reads No images.
        String ProjectRowId = dbHelper.getValue(SettingKey.Project);
        if (ProjectRowId != null) {
            imageList = imageRepo.SelectByAssetId(ProjectRowId);
        }

        pagerImages.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imageList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page object is its own ImageView, so the page's view and its object are the
                // same reference.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page gets a new view; ViewPager keeps only the pages near the current one
                // and drops the rest through destroyItem.
                ImageView image = new ImageView(FlipImage.this);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageLoader.DisplayImage(imageList.get(position).ImageData, image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        pagerImages.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ShowPosition();
            }
        });

        // Called once here, because onPageSelected does not fire for the first page.
        ShowPosition();
    }

    @Override
    public void onClick(View view) {
        int current = pagerImages.getCurrentItem();
        if (view.getId() == R.id.btnPrevious) {
            // These bounds keep setCurrentItem within 0 to size - 1, and the page change then
            // updates the label through onPageSelected.
            if (current > 0) {
                pagerImages.setCurrentItem(current - 1, true);
            }
        } else if (view.getId() == R.id.btnNext) {
            if (current < imageList.size() - 1) {
                pagerImages.setCurrentItem(current + 1, true);
            }
        }
    }

    /** Shows "n / total" and enables only the buttons that lead somewhere. */
    void ShowPosition() {
        int count = imageList.size();
        int current = pagerImages.getCurrentItem();

        if (count == 0) {
            lblPosition.setText("No images");
        } else {
            lblPosition.setText((current + 1) + " / " + count);
        }

        btnPrevious.setEnabled(current > 0);
        // With no images, count - 1 is -1 and current is 0, so both buttons are disabled. With 3
        // images on index 2 the label reads 3 / 3 and only Previous is enabled.
        btnNext.setEnabled(current < count - 1);
    }
}
