/*
 * Shows a scrolling list of picture cards built from DBGallery.posts, asks for more posts when the
 * end of the list comes into view, and downloads each card's picture at a size that fits the
 * screen width. onCreate installs PlaceholderFragment, stores the screen size in static fields
 * that the adapter reads, and schedules a banner ad at 2 seconds and an interstitial at 15 seconds
 * on a Handler that onDestroy clears. The fragment's refreshApp runs GetPostListTask: the first
 * page creates the adapter and later pages notify it. A long press records the picture's position
 * in the adapter, and the context menu's option1 sets that card's bitmap as wallpaper.
 */
package com.db.dailybeauties;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.db.dailybeauties.data.DBGallery;
import com.db.dailybeauties.data.Enums;
import com.db.dailybeauties.service.TaskService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.tumblr.jumblr.types.Photo;
import com.tumblr.jumblr.types.PhotoPost;
import com.tumblr.jumblr.types.PhotoSize;
import com.tumblr.jumblr.types.Post;

import java.io.IOException;
import java.util.List;

public class MainActivity extends ActionBarActivity{

	/**
	 * Used to store the last screen title. For use in
	 * {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle;
    /**
     * Screen size in pixels, set in onCreate and read while binding cards. They are static because
     * the static nested fragment can reach no instance field of the activity, and they are 0 until
     * onCreate sets them.
     */
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    /** Runs the delayed banner and interstitial; onDestroy drops what has not run yet. */
    private final Handler handler = new Handler();

  	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mTitle = getTitle();

		FragmentManager fragmentManager = getSupportFragmentManager();
		// replace removes any fragment already in the container, so an activity that is created
		// again still ends up with a single list fragment.
		fragmentManager.beginTransaction().replace(R.id.container,
				PlaceholderFragment.newInstance(1), "PICTURE_MAIN").commit();

        // getSize gives the display area in pixels. The adapter compares photo widths with
        // screenWidth and uses screenHeight as each card's first minimum height.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // After 2 seconds a banner is added to R.id.linearLayout and starts loading; onDestroy
        // removes the runnable if the activity is gone before then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Create an ad.
                AdView adView = new AdView(getApplicationContext());
                adView.setAdUnitId(Enums.bannerAdUnitId);
                adView.setAdSize(AdSize.BANNER);

                LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout);
                layout.addView(adView);

                AdRequest adRequest = new AdRequest.Builder()
                        .build();

                // Start loading the ad in the background.
                adView.loadAd(adRequest);
            }
        }, 2000);

        // After 15 seconds an interstitial is requested, and its listener shows it once it has
        // loaded.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mInterstitialAd = new InterstitialAd(getApplicationContext());
                mInterstitialAd.setAdUnitId(Enums.interstitialAdUnitId);
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
                // Show the interstitial as soon as it has loaded.
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        mInterstitialAd.show();
                    }
                });
            }
        }, 15000);
	}


    @Override
    protected void onDestroy() {
        // A null token removes every pending runnable and message on this handler, so neither ad
        // runnable touches a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Shows the title saved in onCreate in the standard navigation mode.
     */
    public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar .setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	/**
	 * Assigned only by the 15-second runnable, so it stays null until then.
	 */
	private InterstitialAd mInterstitialAd;

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		private RecyclerView mainIndexCardList;
        /**
         * Stays null until the first page completes in displayMainScreen; onContextItemSelected
         * reads its recorded position.
         */
        private PictureViewAdapter adapter;
        /**
         * Scroll bookkeeping. preLast is the item total that last triggered a page load and starts
         * at 0, as it is again after a failed load.
         */
        private int visibleItemCount,lastItem,totalItemCount,preLast,pastVisiblesItems;
        /**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			// The section number goes into the arguments bundle, which the framework keeps when it
			// creates the fragment again.
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * The framework calls this no-argument constructor to create the fragment again, so any
		 * state has to travel in the arguments.
		 */
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
            View  rootView = inflater.inflate(R.layout.fragment_main, container, false);
            // Final so that the scroll listener can read child and item counts from it.
            final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            mainIndexCardList = (RecyclerView) rootView.findViewById(R.id.mainIndexCardList);
            mainIndexCardList.setLayoutManager(mLayoutManager);
            mainIndexCardList.setOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    // One past the last visible position: with the first visible position at 15
                    // and 5 children, lastItem is 20, which equals a total of 20 and so shows the
                    // end of the list.
                    lastItem = visibleItemCount + pastVisiblesItems;

                    Log.d("setOnScrollListener", "on scroll : preLast = "+preLast + ", lastItem = "+ lastItem + ", total = "+totalItemCount);
                    // A page loads when the end of the list is visible. preLast stops a second
                    // request for the same total. With total 20 and preLast 20, further scrolling
                    // does nothing until the total grows or that page fails.
                    if(( lastItem >= totalItemCount) && (preLast != totalItemCount) )
                    {
                        preLast = totalItemCount;

                        // The current total is the offset of the next page; type 2 means the new
                        // posts are appended to the existing adapter.
                        refreshApp(totalItemCount,2);
                        Toast.makeText(getActivity(), "Loading...", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Loads the first page from offset 0. Type 1 makes completion create the adapter.
            refreshApp(0,1);

			return rootView;
		}

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {

            super.onCreateContextMenu(menu, v, menuInfo);
            MenuInflater inflater = this.getActivity().getMenuInflater();
            // Only the pictures registered in MainIndexViewHolder open this menu.
            inflater.inflate(R.menu.context_menu, menu);

        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            boolean ret = false;
            // This position was recorded by the picture's long-click listener set in
            // onBindViewHolder just before the context menu opened.
            int clickedPosition = adapter.getPosition();
            // findViewByPosition returns null when no attached view has that position.
            CardView cardView = (CardView) mainIndexCardList.getLayoutManager().findViewByPosition(clickedPosition);
            // A page that comes in while the menu is open binds the cards again: this one may have
            // left the screen or not have its picture back yet.
            ImageView image = cardView == null ? null : (ImageView)cardView.findViewById(R.id.picture);
            // The cast to BitmapDrawable matches the setImageBitmap call made by the picture task.
            Bitmap img = image == null || image.getDrawable() == null ? null : ((BitmapDrawable)image.getDrawable()).getBitmap();
          switch (item.getItemId()) {
                case R.id.option1:
                    WallpaperManager myWallpaperManager  = WallpaperManager.getInstance(getActivity().getApplicationContext());
                    try {
                        // A missing bitmap is turned into an IOException, so it ends in the same
                        // toast as a failed setBitmap.
                        if (img == null)
                            throw new IOException("Card " + clickedPosition + " shows no picture");
                        myWallpaperManager.setBitmap(img);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Wallpaper not set", Toast.LENGTH_SHORT).show();
                    }
                    // option1 counts as handled even when the wallpaper is not set, so the event
                    // goes no further.
                    ret = true;
                    break;
                // Any other item goes to the default handling.
                default: ret = super.onContextItemSelected(item);
            }
            return ret;
        }

        @Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
		}

        /**
         * Runs GetPostListTask from postOffset and handles its status in the callback. Type 1
         * builds the adapter, type 2 refreshes it, and statuses other than COMPLETE and
         * NETWORK_ERROR are ignored.
         */
        public void refreshApp(final Integer postOffset,final Integer type){
            TaskService.GetPostListTask getPostTask =new TaskService.GetPostListTask(getActivity(),new TaskService.GetPostListCallBack(){
                @Override
                public void onTaskComplete(Enums.TaskStatus ts) {
                    switch (ts){
                        case COMPLETE:
                            if(type == 1)
                                displayMainScreen();
                            else if (type == 2)
                                mainIndexCardList.getAdapter().notifyDataSetChanged();
                            break;
                        case NETWORK_ERROR:
                            // The next scroll at the end asks for the failed page again.
                            preLast = 0;
                            displayNetworkErrorMessage();
                            break;
                        default:
                            break;
                    }
                }
            });
            getPostTask.execute(postOffset);
        }

        public void displayMainScreen(){
            // While no posts exist the adapter stays null and the list stays empty.
            if(DBGallery.posts != null){
                adapter = new PictureViewAdapter();
                mainIndexCardList.setAdapter(adapter);
            }
        }

        public void displayNetworkErrorMessage(){
            // The OK button only closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("No Network")
                    .setMessage("No Network Connection")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                        }
                    });
            // Create the AlertDialog object and show it
            AlertDialog dialog = builder.create();
            dialog.show();
        }





        public class PictureViewAdapter extends RecyclerView.Adapter<PictureViewAdapter.MainIndexViewHolder>{
            /**
             * Captured once, so it refers to the list object DBGallery.posts held when this
             * adapter was built.
             */
            private List<Post> postList = DBGallery.posts;
            /**
             * Adapter position of the picture long-pressed last, read by onContextItemSelected to
             * find its card.
             */
            private int position;

            public int getPosition() {
                return position;
            }

            public void setPosition(int position) {
                this.position = position;
            }

            public PictureViewAdapter(){


            }

            @Override
            public int getItemCount() {
                return postList.size();
            }

            @Override
            public void onBindViewHolder(final MainIndexViewHolder mainIndexViewHolder, final int i) {
                // Records the holder's current position on each long press. Returning false lets
                // the long press go on to open the context menu registered for the picture.
                mainIndexViewHolder.picture.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        setPosition(mainIndexViewHolder.getPosition());
                        return false;
                    }
                });

                // Clears the bitmap left from the post this recycled view showed before, so that
                // old picture does not appear while the new one downloads.
                mainIndexViewHolder.picture.setImageDrawable(null);

                Log.d("onBindViewHolder", "onBindViewHolder===================> " + screenHeight);
                // A full screen height keeps an empty card tall until its picture arrives. The
                // layout listener below then lowers the minimum to the picture's height.
                mainIndexViewHolder.cardView.setMinimumHeight(screenHeight);
                // Assumes every post is a PhotoPost and uses only its first photo.
                PhotoPost post = (PhotoPost)postList.get(i);
                Photo photo = post.getPhotos().get(0);
                String photoUrl = photo.getOriginalSize().getUrl();
                List<PhotoSize> photoSizeList = photo.getSizes();
                // Takes the first listed size no wider than the screen. With sizes listed as 1280,
                // 640, 400 and a screen 720 wide, the 640 URL is chosen. When no size fits, the
                // original URL stays.
                for (PhotoSize photoSize : photoSizeList) {
                    Log.d("onBindViewHolder", "photoSize===================> width : "+photoSize.getWidth()+" , height: "+photoSize.getHeight()+" == screen width : "+screenWidth);
                    if(photoSize.getWidth() <= screenWidth){
                        photoUrl = photoSize.getUrl();
                        break;
                    }
                }

                TaskService.GetPictureTask pictureTask = new TaskService.GetPictureTask(getActivity(),new TaskService.GetPictureCallBack(){
                    @Override
                    public void onTaskComplete(Enums.TaskStatus ts,final Bitmap bitmap) {
                        switch (ts){
                            case COMPLETE:
                                // A holder bound again while this picture downloaded shows its new post's.
                                if (mainIndexViewHolder.getPosition() != i)
                                    break;
                                // Matching the parent's width and wrapping the height lets the
                                // view take the height of the scaled bitmap, and FIT_START pins
                                // the picture to the top.
                                ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                // Add the layout params to the view so it will display properly ;)
                                mainIndexViewHolder.picture.setLayoutParams(params);
                                mainIndexViewHolder.picture.setImageBitmap(bitmap);
                                mainIndexViewHolder.picture.setScaleType(ImageView.ScaleType.FIT_START);
                                // Waits for a layout pass so the measured height is known, removes
                                // itself so it runs once, and then gives the card the picture's
                                // height in place of the screen height.
                                mainIndexViewHolder.picture.getViewTreeObserver().addOnGlobalLayoutListener(
                                        new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                mainIndexViewHolder.picture.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                Log.d("onBindViewHolder", "ImageView Size ===================> " +
                                                        mainIndexViewHolder.picture.getMeasuredWidth()+","+
                                                        mainIndexViewHolder.picture.getMeasuredHeight());
                                                mainIndexViewHolder.cardView.setMinimumHeight(mainIndexViewHolder.picture.getMeasuredHeight());
                                                mainIndexViewHolder.cardView.requestLayout();
                                            }
                                        });
                                mainIndexViewHolder.picture.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                    }
                });
                // The post id and the chosen URL are the task's two arguments.
                pictureTask.execute(String.valueOf(post.getId()),photoUrl);
            }

            @Override
            public void onViewRecycled(MainIndexViewHolder holder) {
                // Remove the long click listener before the view is reused
                holder.picture.setOnLongClickListener(null);
                super.onViewRecycled(holder);
            }

            @Override
            public MainIndexViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                // attachToRoot is false because RecyclerView adds the item view itself.
                View itemView = LayoutInflater.
                        from(viewGroup.getContext()).
                        inflate(R.layout.cardview_main, viewGroup, false);

                return new MainIndexViewHolder(itemView);
            }

            public class MainIndexViewHolder extends RecyclerView.ViewHolder {
                protected ImageView picture;
                protected CardView cardView;
                public MainIndexViewHolder(View v) {
                    super(v);
                    picture = (ImageView)  v.findViewById(R.id.picture);
                    // Registered through the fragment, so the menu callbacks go to
                    // PlaceholderFragment's onCreateContextMenu and onContextItemSelected.
                    registerForContextMenu(picture);
                    cardView = (CardView) v.findViewById(R.id.card_view);
                }
            }


        }
    }


}
