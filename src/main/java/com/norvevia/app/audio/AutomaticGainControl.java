/*
 * Applies automatic gain to 16-bit PCM blocks in place. Each call tracks the block's peak, and
 * every 128th call re-tiers the gain from an averaged peak. Loud samples then lower the gain, and
 * each sample is scaled and clipped to the short range.
 */
package com.norvevia.app.audio;

/**
 * 自动增益控制(Automatic Gain Control)：音频AGC，就是一种让软件或集成电路系统中电子信号幅度维持在恒定水平的电子系统；
 * 本类不支持多线程，使用时需要保证在单线程或者多线程中进行同步化
 *
 */
public class AutomaticGainControl {

	private float maxRange = (float) 10000;
	private int agcPick = 0;
	private int agcPick1 = 0;
	private int agcPick2 = 0;
	private int gAgcPick2 = 0;
	private int AgcNum = 0;
	private float agcRate = (float) 1.0;
	private float agcEng = 0;
	
	/**
	 * Only the first outSize samples are read and rewritten, and the peaks gathered here carry
	 * over between calls until the 128-call reset.
	 */
	public void start(short[] playSL, int outSize) {
		AgcNum = AgcNum + 1;
		AgcNum = AgcNum % 128;
		for (int i = 0; i < outSize; i++) {
			if (playSL[i] > agcPick)
			{
				agcPick = playSL[i];
			}
		}
		for (int i = 0; i < outSize; i++) {
			
			if (playSL[i] < agcPick1)
			{
				agcPick1 = playSL[i];
			}
		}
		agcPick2 = 0 - agcPick1;
		if (agcPick2 < agcPick)
		{
			agcPick2 = agcPick;
		}
		if ((agcPick2 > 32000) && (agcRate > 1)) {
			agcRate = (float) 1.0;
		}
		if (AgcNum == 0) {
			if (gAgcPick2 == 0) {
				gAgcPick2 = agcPick2;
			} else {
				gAgcPick2 = (gAgcPick2 + agcPick2) / 2;
			}
			// An averaged peak of 12000 adds 1.0, 22000 adds 0.2 and 31000 subtracts 0.1, and the
			// floor below keeps the gain at 0.5 or more.
			if ((gAgcPick2 > 5000) && (gAgcPick2 < 10000)) {
				agcRate = agcRate + 2;
			} else if (gAgcPick2 < 15000) {
				agcRate = agcRate + (float) 1.0;
			} else if (gAgcPick2 < 20000) {
				agcRate = agcRate + (float) 0.5;
			} else if (gAgcPick2 < 25000) {
				agcRate = agcRate + (float) 0.2;
			} else if (gAgcPick2 < 30000) {
				agcRate = 1;
			} else {
				agcRate = (float) (agcRate - 0.1);
			}
			if (agcRate < 0.5) {
				agcRate = (float) 0.5;
			}

			agcPick2 = 0;
			agcPick1 = 0;
			agcPick = 0;
		}
		// /////改变rate
		for (int i = 0; i < outSize; i++) {
			// Example: a sample of 6000 at rate 2 gives 12000, so the rate becomes max(1, 2 × 0.8)
			// = 1.6.
			if (agcRate > (float) 1.0) {
				agcEng = Math.abs(playSL[i] * agcRate);
				if (agcEng >= maxRange) {
					agcRate = Math.max((float) 1.0, agcRate * (2 - (agcEng / maxRange)));
				}
			}
		}

		for (int i = 0; i < outSize; i++) {
			agcEng = (float) playSL[i] * agcRate;
			if (agcEng > (float) 32767) {
				playSL[i] = (short) 32767;
			} else if (agcEng < (float) (-32768)) {
				playSL[i] = (short) (-32768);
			} else {
				playSL[i] = (short) agcEng;
			}
		}
	}
}
