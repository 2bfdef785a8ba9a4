/*
 * Shows one video item inside a page. It displays the preview image until playback is ready,
 * optional controls, and a button that hands the file to an outside player. Callers must call
 * setIx before setVideoFile, which reads the preview name from the item, and setVideoFile before
 * init, which starts playback. stop goes back to the preview, and the item's flags decide looping
 * and whether controls can appear.
 */
package com.velverel.TNRMagazine;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;

/**
 * A video item played inside the page (layout video_player): its preview until it plays, its
 * controls when the item asks for them, and a button to watch it full screen.
 */
public class VideoPlayer extends RelativeLayout {

	/**
	 * Supplies the preview name and the loop and mostrar_controles flags; every other method reads
	 * it, so it must be set first.
	 */
	private InteratividadeVideo ix;
	private File videoFile;
	private VideoView video;
	private ImageView videothumb;
	private View controles;

	public VideoPlayer(Context context) {
		super(context);
		// Inflated into this layout itself, so the ids below are found among its own children.
		LayoutInflater.from(context).inflate(R.layout.video_player, this, true);
		video = (VideoView) findViewById(R.id.video);
		videothumb = (ImageView) findViewById(R.id.videothumb);
		controles = findViewById(R.id.controles);
		findViewById(R.id.fullscreen).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Playback inside the page ends before the outside player starts.
				stop();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(videoFile), "video/*");
				getContext().startActivity(intent);
			}
		});
	}

	public void setIx(InteratividadeVideo ix) {
		this.ix = ix;
	}

	public void setVideoFile(File f) {
		videoFile = f;
		// The preview is looked up in the same folder as the video file.
		File preview = new File(f.getParentFile(), ix.path_preview);
		// Without a preview file, the thumbnail keeps whatever image the layout gave it.
		if (preview.exists())
			videothumb.setImageBitmap(RobustBitmap.decodeBitmap(preview.getAbsolutePath(), 1));
	}

	public void init() {
		// Controls start out visible only when the item allows them.
		controles.setVisibility(ix.mostrar_controles ? View.VISIBLE : View.GONE);
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mp.setLooping(ix.loop);
				// The preview is hidden only once the player is prepared, so it covers the view
				// while the file loads.
				videothumb.setVisibility(View.GONE);
			}
		});
		video.setVideoURI(Uri.fromFile(videoFile));
		video.start();
	}

	public void stop() {
		video.stopPlayback();
		// Shows the preview again, as it was before init.
		videothumb.setVisibility(View.VISIBLE);
	}

	public void showHideControls() {
		// When the item does not show controls, toggling does nothing.
		if (ix.mostrar_controles)
			controles.setVisibility(controles.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
}
