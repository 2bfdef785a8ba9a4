/*
 * Full-screen pager that shows the image files of one InteratividadeImagem, passed in the
 * launching intent under the extra "interatividade". onCreate stores that interaction and the
 * display size in static fields. The nested adapter and fragments are static classes with no
 * reference to the activity, so they read those fields. The adapter reports one page per file
 * name, and each fragment loads its file scaled to the display size.
 */
package com.velverel.TNRMagazine;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ImagesActivity extends FragmentActivity {
	
	ImagesAdapter mAdapter;
	ViewPager mPager;
	static InteratividadeImagem interatividade;
	static int displayWidth;
	static int displayHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.images);
		
		mAdapter = new ImagesAdapter(getSupportFragmentManager());

		mPager = (ViewPager) findViewById(R.id.images_pager);
		mPager.setAdapter(mAdapter);
		
		// The launching intent must carry this extra; without any extras getExtras() returns null.
		interatividade = (InteratividadeImagem) getIntent().getExtras().getSerializable("interatividade");
		
		Display display = getWindowManager().getDefaultDisplay(); 
		// Display width and height become the target bounds for ShrinkBitmap in every page
		// fragment.
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
		
	}
	
	public static class SimpleImageFragment extends Fragment {
        int mNum;

        /**
         * Create a new instance of SimpleImageFragment, providing "num"
         * as an argument.
         */
        static SimpleImageFragment newInstance(int num) {
        	SimpleImageFragment f = new SimpleImageFragment();

            // Supply num input as an argument.
            Bundle args = new Bundle();
            args.putInt("num", num);
            f.setArguments(args);

            return f;
        }

        /**
         * When creating, retrieve this instance's number from its arguments.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Falls back to index 1 when no arguments were set, so a fragment made without
            // newInstance shows the second file.
            mNum = getArguments() != null ? getArguments().getInt("num") : 1;
        }

        /**
         * The Fragment's UI is an image view showing the image
         * at this instance's number, shrunk to the display size.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            
        	ImageView img = new ImageView(container.getContext());
        	// mNum indexes the static file list, so this relies on the activity's onCreate having
        	// stored interatividade first.
        	String nome_arquivo = interatividade.arquivos.get(mNum);        	   	
        	
        	Bitmap bm = 
        			RobustBitmap.ShrinkBitmap(interatividade.dir_images(getActivity()) + "/" + nome_arquivo, displayWidth, displayHeight);
        	img.setImageBitmap(bm);
            
            return img;
            
        }
    }
	
    public static class ImagesAdapter extends FragmentStatePagerAdapter {
        public ImagesAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public int getCount() {
            return interatividade.arquivos.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each position gets a new fragment holding that position as its file index.
            return SimpleImageFragment.newInstance(position);
        }
    }

}
