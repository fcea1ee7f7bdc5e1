/*
 * Stand-in for the player controls of a video playing on a Cast receiver. A receiver is a device
 * and none can be found here (CastActivity.isCasting() is false), so there is never a remote
 * video: nothing plays, the position and duration are 0, and the controls do nothing.
 */
package com.bravazo.gfolio;

import android.widget.MediaController;

/**
 * Lets a local MediaController drive the video playing on the receiver of the activity's cast
 * session.
 */
public class CastMediaPlayer implements MediaController.MediaPlayerControl
{
	/** activity: the screen whose cast session plays the video. */
	public CastMediaPlayer(CastActivity activity)
	{
	}

	@Override
	public void start()
	{
	}

	@Override
	public void pause()
	{
	}

	@Override
	public int getDuration()
	{
		return 0;
	}

	@Override
	public int getCurrentPosition()
	{
		return 0;
	}

	@Override
	public void seekTo(int pos)
	{
	}

	@Override
	public boolean isPlaying()
	{
		return false;
	}

	@Override
	public int getBufferPercentage()
	{
		return 0;
	}

	@Override
	public boolean canPause()
	{
		return false;
	}

	@Override
	public boolean canSeekBackward()
	{
		return false;
	}

	@Override
	public boolean canSeekForward()
	{
		return false;
	}

	@Override
	public int getAudioSessionId()
	{
		return 0;
	}
}
