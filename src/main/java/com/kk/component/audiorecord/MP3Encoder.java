package com.kk.component.audiorecord;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * MP3 encoder with LAME's calls (init, encode a buffer, flush the last frames), on jump3r, the
 * pure-Java port of LAME.
 */
public class MP3Encoder {
	private Lame lame;
	private LameGlobalFlags flags;

	/**
	 * @param inSampleRate PCM sample rate in Hz
	 * @param outChannel number of channels of the PCM
	 * @param outSampleRate MP3 sample rate in Hz
	 * @param outBitrate MP3 bit rate in kbps
	 */
	public void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate) {
		lame = new Lame();
		GainAnalysis ga = new GainAnalysis();
		BitStream bs = new BitStream();
		Presets p = new Presets();
		QuantizePVT qupvt = new QuantizePVT();
		Quantize qu = new Quantize();
		VBRTag vbr = new VBRTag();
		Version ver = new Version();
		ID3Tag id3 = new ID3Tag();
		Reservoir rv = new Reservoir();
		Takehiro tak = new Takehiro();
		MPGLib mpg = new MPGLib();
		Interface intf = new Interface();
		Common common = new Common();
		lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
		bs.setModules(ga, mpg, ver, vbr);
		id3.setModules(bs, ver);
		p.setModules(lame);
		qu.setModules(bs, rv, qupvt, tak);
		qupvt.setModules(tak, rv, lame.enc.psy);
		rv.setModules(bs);
		tak.setModules(qupvt);
		vbr.setModules(lame, bs, ver);
		mpg.setModules(intf, common);
		intf.setModules(vbr, common);

		flags = lame.lame_init();
		flags.in_samplerate = inSampleRate;
		flags.num_channels = outChannel;
		flags.out_samplerate = outSampleRate;
		flags.brate = outBitrate;
		flags.write_id3tag_automatic = false;
		lame.lame_init_params(flags);
	}

	/**
	 * Encodes 16-bit samples (right is ignored for one channel) into mp3buf, which should hold
	 * 1.25 bytes a sample plus 7200.
	 *
	 * @return the number of MP3 bytes written, or a negative LAME error
	 */
	public int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
		int[] l = new int[samples];
		int[] r = new int[samples];
		for (int i = 0; i < samples; i++) {
			// LAME's int input is the sample in the upper 16 bits.
			l[i] = left[i] << 16;
			r[i] = right[i] << 16;
		}
		return lame.lame_encode_buffer_int(flags, l, r, samples, mp3buf, 0, mp3buf.length);
	}

	/**
	 * Writes the frames still buffered in the encoder (at most 7200 bytes).
	 *
	 * @return the number of MP3 bytes written
	 */
	public int flush(byte[] mp3buf) {
		return lame.lame_encode_flush(flags, mp3buf, 0, mp3buf.length);
	}
}
