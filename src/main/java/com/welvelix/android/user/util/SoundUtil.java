/*
 * Plays a short notification sound through a SoundPool built once by a lazily created singleton.
 * The constructor loads the same raw resource under keys 1, 2 and 3 and reads the music stream's
 * volume once. Each play request then runs off the main thread in an AsyncTask on the shared
 * thread pool, at the volume ratio captured at construction.
 */
package com.welvelix.android.user.util;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;

import com.welvelix.android.user.core.MyApplication;

import java.util.HashMap;

import prironor.ht.pehub.R;

public class SoundUtil {
	
	private static SoundPool sp;
	private static HashMap<Integer,Integer> spMap;
	public static SoundUtil sound;
	public SoundUtil()
	{
		System.out.println("suussssssssssssssssssssssssssssssssssssssssss");
		// At most one stream plays at a time, so starting another sound can stop the current one.
		sp=new SoundPool(1,AudioManager.STREAM_MUSIC,0);
		spMap=new HashMap<Integer,Integer>();
		spMap.put(1,sp.load(MyApplication.getInstance(),R.raw.notice,1));
		spMap.put(2,sp.load(MyApplication.getInstance(), R.raw.notice, 1));
		spMap.put(3, sp.load(MyApplication.getInstance(), R.raw.notice, 1));
		
		//声音调节器
		AudioManager am = (AudioManager)MyApplication.getInstance().getSystemService(MyApplication.getInstance().AUDIO_SERVICE);
		
		//音效最大值
		audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		//音效当前值
		audioCurrentVolumn = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		//音量调节的比例
		volumnRatio = audioCurrentVolumn/audioMaxVolumn;
	}
	public static SoundUtil getInstance(){
		if(sound != null)
		{
			return sound;
		}
		else
		{
			sound = new SoundUtil();
			return sound;
		}
	}
	/**
	 * Static initialisers run before getInstance can call the constructor, so the constructor
	 * overwrites these zeros and they never reset its values.
	 */
	private static float audioMaxVolumn = 0,audioCurrentVolumn = 0,volumnRatio = 0;
	
	public void setSoundPlay(int page)
	{
		new SoundTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, page);
	}
	
	public void setSoundPlay()
	{
		new SoundTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
	}
	public class SoundTask extends AsyncTask<Integer,Void,Void>{

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Integer... params) {
			
			System.out.println("11111111111111111111111111111111111111111111sound="+params[0]);
			// params[0] must be one of the loaded keys 1 to 3, because the sound ID is looked up
			// in spMap.
			sp.play(spMap.get(params[0]), //当前需要播放的声音ID
					volumnRatio, // 左声道音量
					volumnRatio, // 右声道音量
					1, // 声音流优先级
					0, //循环播放次数
					1);// 播放速率
			
			return null;
		}
		
	}
}
