/*
 * Moves PCM frames from an AudioRecorder into files on its own thread: each frame polled from the
 * recorder is appended as bytes to a PCM file and, when MP3 output is on, also encoded and written
 * to a file named after the PCM path with ".mp3" appended. The constructor opens both outputs and
 * the encoder. run() loops until stopRequested is set and the recorder's queue is empty, then
 * flushes the encoder, closes the files and calls onComplete. The listener gets the running byte
 * total after each PCM write.
 */
package com.kk.component.audiorecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import com.zaltatro.framework.component.log.Logger;

class AudioFileWriter implements Runnable{
    private RandomAccessFile pcmFile;
    /**
     * Static, so one flag stops every running writer; each constructor resets it to false, which
     * also cancels a pending stop for any writer already running.
     */
    public static volatile boolean stopRequested;
    private com.kk.component.audiorecord.AudioRecorder source;
    private MP3Encoder encoder;
    private FileOutputStream mp3Stream;
    private boolean encodeMp3 = true;
    private AudioWriteListener listener;
    private int bytesWritten;
    public AudioFileWriter(com.kk.component.audiorecord.AudioRecorder src,String pcmFile,AudioWriteListener listener) {
        this.listener = listener;
        stopRequested = false;
        source = src;
        if (pcmFile != null) {
            try {
                new File(pcmFile);
                this.pcmFile = new RandomAccessFile(pcmFile, "rw");
                // Seeking to the end makes an existing file grow instead of being overwritten, and
                // the byte total then starts from its current length.
                this.pcmFile.seek(this.pcmFile.length());

                // read the new file size
                bytesWritten = (int)this.pcmFile.length();

                if (encodeMp3)
                    mp3Stream = new FileOutputStream(new File(pcmFile + ".mp3"));
                encoder = new MP3Encoder();

                encoder.init(8000, 1, 8000, 16);
            } catch (Exception e) {
            }

        }
    }

    // write to file
    public void writePcm(byte[] data) {
        try {
            // Seeks to the end before each write, so data always appends wherever the file pointer
            // was left.
            pcmFile.seek(pcmFile.length());
            pcmFile.write(data, 0, data.length);
            bytesWritten += data.length;
            if (listener!=null){
                listener.onBytesWritten(bytesWritten);
            }
        } catch (Exception e) {
        }

    }

    private void writeMp3(byte[] data,int offSet,int size) {
        try {
            mp3Stream.write(data,offSet,size);
        } catch (Exception e) {
            Logger.debug("333","ee"+e.getMessage());
        }
    }

    public void close() {
        try {
            pcmFile.close();
            if (encodeMp3)
                mp3Stream.close();
        } catch (Exception e) {
        } finally {
            bytesWritten = 0;
        }

    }
    @Override
    public void run() {
        try {
            Logger.debug("333","写线程启动");
            short[] buffer = null;
            byte[] bytes = null;
            // After a stop request the loop keeps going until the recorder's queue is empty, so
            // frames already queued still reach both files.
            while (source!=null && (!stopRequested||!source.isRecordQueueEmpty())) {
                buffer = source.pollRecordFrame();//pull到pcm数据后
                if (buffer != null) {
                    short[] temp = new short[buffer.length];
                    System.arraycopy(buffer, 0, temp, 0, buffer.length);
                    writePcm(PcmUtils.shortsToBytes(buffer));
                    if (encodeMp3){
                        // A fresh output buffer for each frame, sized from its sample count: a
                        // 160-sample frame gives 7200 + 160 * 2 * 1.25 = 7600 bytes.
                        bytes = new byte[(int)(7200 + (temp.length * 2 * 1.25))];
                        int result;
                        long startTime = System.currentTimeMillis();
                        if (encoder != null) {
                            // The copied samples are passed for both channel arguments, and result
                            // is used as the number of bytes handed to writeMp3.
                            result = encoder.encode(temp, temp, temp.length, bytes);
                            long endTime = System.currentTimeMillis();
                            writeMp3(bytes,0,result);
                        }
                    }
                } else {
                    try {
                        // An empty poll waits 50 ms before polling again instead of spinning.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (encodeMp3){
                // The flush reuses the last frame's buffer, so if no frame was ever encoded
                // nothing is flushed.
                if (encoder!=null && bytes!=null) {
                    writeMp3(bytes,0,encoder.flush(bytes));
                }
            }
            close();
            if (listener!=null){
                listener.onComplete();
            }
            Logger.debug("333","写线程停止 =");
        } catch (Exception e) {
            // An exception in the loop still ends in close and onComplete after a 50 ms pause, so
            // the listener hears completion on both paths.
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {}
            close();
            if (listener!=null){
                listener.onComplete();
            }
            e.printStackTrace();
        }
    }


    public interface AudioWriteListener{
        void onBytesWritten(long bytes);
        void onComplete();
    }
}
