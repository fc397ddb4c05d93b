/*
 * Announces a number aloud by playing short preloaded clips one after another. The constructor
 * loads a prelude and two 15-entry clip sets into a single SoundPool. play() then chains the
 * prelude, the pth announcement and the gdh announcement. SoundPool.play returns at once, so the
 * spacing between clips comes entirely from Thread.sleep, which blocks whoever calls play, pth or
 * gdh.
 */
package zy.mobile;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class GameSound {
	/**
	 * With a limit of one stream, starting a new clip can cut off one still playing, which is why
	 * every clip is followed by a wait.
	 */
	SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

	int preludeId;
    /**
     * In both arrays, indexes 0-9 are played for the digit characters, index 12 before the digits,
     * and indexes 13 and 14 after them.
     */
    int[] pth;
    int[] gdh;
	
	public GameSound(Context context)
	{
		preludeId = soundPool.load(context, R.raw.prelude, 1);
		pth =new int[15];
		pth[0] = soundPool.load(context, R.raw.pth_0, 1);
		pth[1] = soundPool.load(context, R.raw.pth_1, 1);
		pth[2] = soundPool.load(context, R.raw.pth_2, 1);
		pth[3] = soundPool.load(context, R.raw.pth_3, 1);
		pth[4] = soundPool.load(context, R.raw.pth_4, 1);
		pth[5] = soundPool.load(context, R.raw.pth_5, 1);
		pth[6] = soundPool.load(context, R.raw.pth_6, 1);
		pth[7] = soundPool.load(context, R.raw.pth_7, 1);
		pth[8] = soundPool.load(context, R.raw.pth_8, 1);
		pth[9] = soundPool.load(context, R.raw.pth_9, 1);
		pth[10] = soundPool.load(context, R.raw.pth_10, 1);
		pth[11] = soundPool.load(context, R.raw.pth_100, 1);
		pth[12] = soundPool.load(context, R.raw.pth_qing, 1);
		pth[13] = soundPool.load(context, R.raw.pth_hao, 1);
		pth[14] = soundPool.load(context, R.raw.pth_jiucan, 1);

		gdh =new int[15];
		gdh[0] = soundPool.load(context, R.raw.gd_0, 1);
		gdh[1] = soundPool.load(context, R.raw.gd_1, 1);
		gdh[2] = soundPool.load(context, R.raw.gd_2, 1);
		gdh[3] = soundPool.load(context, R.raw.gd_3, 1);
		gdh[4] = soundPool.load(context, R.raw.gd_4, 1);
		gdh[5] = soundPool.load(context, R.raw.gd_5, 1);
		gdh[6] = soundPool.load(context, R.raw.gd_6, 1);
		gdh[7] = soundPool.load(context, R.raw.gd_7, 1);
		gdh[8] = soundPool.load(context, R.raw.gd_8, 1);
		gdh[9] = soundPool.load(context, R.raw.gd_9, 1);
		gdh[10] = soundPool.load(context, R.raw.gd_10, 1);
		gdh[11] = soundPool.load(context, R.raw.gd_10, 1);
		gdh[12] = soundPool.load(context, R.raw.gd_qing, 1);
		gdh[13] = soundPool.load(context, R.raw.gd_hao, 1);
		gdh[14] = soundPool.load(context, R.raw.gd_jiucan, 1);
	}

	/**
	 * Timing for "12": 2500 ms after the prelude, 3100 ms in pth (1000 + 2×700 + 700), 700 ms,
	 * then 3200 ms in gdh (1100 + 2×700 + 700), so the call blocks about 9.5 s; each extra digit
	 * adds 1.4 s.
	 */
	public void play(String tableNumber)
	{
		soundPool.play(preludeId, 1, 1, 0, 0, 1);
		
		sleep(2500);
		
		pth(tableNumber);
		
		sleep();
		
		gdh(tableNumber);
	}

	/**
	 * Only '0' to '9' produce a clip; any other character plays nothing but still costs the 700 ms
	 * pause. An empty string plays just the lead-in and the two closing clips, and null throws at
	 * toCharArray.
	 */
	public void pth(String tableNumber)
	{
		char[] nums=tableNumber.toCharArray();
		soundPool.play(pth[12], 1, 1, 0, 0, 1);
		
		sleep(1000);
		for(int i=0;i<nums.length;i++)
		{
			switch(nums[i])
			{
			case '0':
				soundPool.play(pth[0], 1, 1, 0, 0, 1);
				break;
			case '1':
				soundPool.play(pth[1], 1, 1, 0, 0, 1);
				break;
			case '2':
				soundPool.play(pth[2], 1, 1, 0, 0, 1);
				break;
			case '3':
				soundPool.play(pth[3], 1, 1, 0, 0, 1);
				break;
			case '4':
				soundPool.play(pth[4], 1, 1, 0, 0, 1);
				break;
			case '5':
				soundPool.play(pth[5], 1, 1, 0, 0, 1);
				break;
			case '6':
				soundPool.play(pth[6], 1, 1, 0, 0, 1);
				break;
			case '7':
				soundPool.play(pth[7], 1, 1, 0, 0, 1);
				break;
			case '8':
				soundPool.play(pth[8], 1, 1, 0, 0, 1);
				break;
			case '9':
				soundPool.play(pth[9], 1, 1, 0, 0, 1);
				break;
			default:
				break;
			}
			// The pause follows every character so that each digit clip can finish before the next
			// one takes the single stream.
			sleep();
		}
		
		soundPool.play(pth[13], 1, 1, 0, 0, 1);
		sleep();
		soundPool.play(pth[14], 1, 1, 0, 0, 1);
	}
	
	/**
	 * Same sequence as pth but over the gdh set, with 1100 ms instead of 1000 ms after the lead-in
	 * clip.
	 */
	public void gdh(String tableNumber)
	{
		char[] nums=tableNumber.toCharArray();
		soundPool.play(gdh[12], 1, 1, 0, 0, 1);

		sleep(1100);
		for(int i=0;i<nums.length;i++)
		{
			switch(nums[i])
			{
			case '0':
				soundPool.play(gdh[0], 1, 1, 0, 0, 1);
				break;
			case '1':
				soundPool.play(gdh[1], 1, 1, 0, 0, 1);
				break;
			case '2':
				soundPool.play(gdh[2], 1, 1, 0, 0, 1);
				break;
			case '3':
				soundPool.play(gdh[3], 1, 1, 0, 0, 1);
				break;
			case '4':
				soundPool.play(gdh[4], 1, 1, 0, 0, 1);
				break;
			case '5':
				soundPool.play(gdh[5], 1, 1, 0, 0, 1);
				break;
			case '6':
				soundPool.play(gdh[6], 1, 1, 0, 0, 1);
				break;
			case '7':
				soundPool.play(gdh[7], 1, 1, 0, 0, 1);
				break;
			case '8':
				soundPool.play(gdh[8], 1, 1, 0, 0, 1);
				break;
			case '9':
				soundPool.play(gdh[9], 1, 1, 0, 0, 1);
				break;
			default:
				break;
			}
			sleep();
		}

		soundPool.play(gdh[13], 1, 1, 0, 0, 1);
		sleep();
		soundPool.play(gdh[14], 1, 1, 0, 0, 1);
	}
	
	/**
	 * If interrupted, it prints the stack trace and returns early, so the next clip starts sooner
	 * and the thread's interrupt flag stays cleared.
	 */
	public void sleep(int time)
	{
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void sleep()
	{
		sleep(700);
	}
}
