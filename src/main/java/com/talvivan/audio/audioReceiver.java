/*
 * Receives data sent as audio through the microphone. The input thread reads 16-bit PCM at 44100
 * Hz, slices each sample to 0 or 1 against thresholds that follow the signal's peaks, and queues
 * the sample count between level changes into diffBuffer. A second thread reads those run lengths,
 * finds a preamble of short runs, decodes bits LSB first into bytes, and assembles packets that
 * start with 0xBB, carry a big-endian payload length and end with 0x7E followed by two more bytes.
 * Each complete packet goes to the registered listener, and the volatile bStop flag ends both
 * threads.
 */
package com.talvivan.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;
import android.os.Build;

import com.talvivan.common.OnBytesAvailableListener;
import com.talvivan.utility.CircularByteBuffer;
import com.talvivan.utility.Logger;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class audioReceiver {
	private final boolean __DEBUG__ = true;
	
	/**
	 * Packet layout is preamble byte, 4 header bytes, payload, end marker, then 2 CRC bytes, so an
	 * n-byte payload makes a packet of n + 8 bytes (RCP_HEADEND_CRC_LEN is 8).
	 */
	private final byte RCP_PKT_PRAMBL = (byte)0xBB;
	private final byte RCP_PKT_ENDMRK = (byte)0x7E;
	private final byte RCP_PRAMBL_LEN = 1;
	private final byte RCP_HEADER_LEN = 4;
	private final byte RCP_ENDMRK_LEN = 1;
	private final byte RCP_HEADEND_LEN = RCP_PRAMBL_LEN + RCP_HEADER_LEN + RCP_ENDMRK_LEN; 
	private final byte RCP_CRC_LEN = 2;
	private final byte RCP_HEADEND_CRC_LEN = RCP_HEADEND_LEN + RCP_CRC_LEN;	

	private final int SAMPLE_FREQUENCY = 44100;
	private final int THRESHOLD_PREAMBLE_H_F0 = 500;
	private final int THRESHOLD_PREAMBLE_L_F0 = -500;
    /**
     * Run lengths are in samples: a symbol is 20 samples (about 0.45 ms at 44100 Hz) and half a
     * symbol is 10. Runs under 16 count as short, and runs over 30 (three half symbols) reset
     * decoding to preamble search.
     */
    private final int SYMBOL_LENGTH = 20;
    private final int RX_LONG = SYMBOL_LENGTH;
    private final int RX_SHORT = (SYMBOL_LENGTH /2); 
    private final int DIFF_THRESHOLD = 16;
    private final int LONG_USL = (int)(RX_SHORT * 3);
	private enum inputState {
		AIO_BIT_START,		//0
		AIO_BIT_NEXT,		//1
		AIO_BIT_STOP,		//2
		AIO_BIT_START_FALL,	//3
		AIO_BIT_DECODE,		//4
		AIO_BIT_SILENCE,	//5
		AIO_BIT_PREAMBLE,	//6
	}
	
	/**
	 * bStart stops a second start from creating more threads; bStop is volatile so both worker
	 * loops see stop() set it.
	 */
	private boolean bStart = false;
	private volatile boolean bStop = true;
	/**
	 * When true the slicer compares the 5-sample average; when false it compares the raw sample.
	 */
	private boolean integrator = true;
	private byte preamble_count = 0;
	private byte lastSample = 0;
	private byte lastSample_F0 = 0;
	private byte sample = 0;
	private byte sample_F0 = 0;
	private byte uartByteRx;
	private byte bitNum;
	/**
	 * Samples since the last slicer transition; only the input thread writes it.
	 */
	private int phaseRx = 0;
	private int diff = 0;
	private int diff_prev = 0;
	private int half_symbol_count = 0;
	private int symbol_min = 0;
	private int symbol_max = 0;

	/**
	 * Carries run lengths from the input thread to the decode thread.
	 */
	CircularByteBuffer diffBuffer = new CircularByteBuffer( 3000 );
	private inputState state = inputState.AIO_BIT_PREAMBLE;
	/**
	 * Bytes of the packet being assembled; the first entry is always 0xBB because other leading
	 * bytes are dropped.
	 */
	private List<Byte> m_incoming = new ArrayList<Byte>();
	
	private boolean capture_enable = false;
	private boolean capture_start = false;
	private int capture_count = 0;
	/**
	 * Last five raw samples, newest at index 0, for the moving average.
	 */
	private int[] valPrev = new int[5];
	private int capture_preamble_count = 0;
	
	private Thread inputThread;
	private Thread diffThread;
	private AudioRecord mAudioRecord;
	private int recBufferSize;
	private short[] AudioInBuffer;
	private int athreshold_h = 0;
	private int athreshold_l = 0;

	private OnBytesAvailableListener bytesAvailableListener = null;
	Logger m_log = null;

	public audioReceiver() {

	}
	
	/**
	 * Stops the threads and releases the recorder if the object is collected while still running.
	 */
	@Override 
	public void finalize() {
		stop();
	}
	
	/**
	 * Any earlier recorder is released first; on failed initialization mAudioRecord is left null,
	 * which start() checks.
	 */
	private void AudioResources() {		
		releaseAudioResources();
		recBufferSize = AudioRecord.getMinBufferSize(
			SAMPLE_FREQUENCY,
			AudioFormat.CHANNEL_IN_MONO,
			AudioFormat.ENCODING_PCM_16BIT);
		// The sample buffer holds four times the reported minimum, counted in shorts.
		AudioInBuffer = new short[recBufferSize * 4];
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
			SAMPLE_FREQUENCY,
			AudioFormat.CHANNEL_IN_MONO,
			AudioFormat.ENCODING_PCM_16BIT,
			AudioInBuffer.length);
		if (mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
		    System.out.println("Failure to initialize AudioRecord");
		    mAudioRecord.release();
		    mAudioRecord = null;
		    return;
		}
		AudioEffect.Descriptor[] effects = AudioEffect.queryEffects();
		for ( int i=0; i < effects.length; i++) {
			System.out.println("["+i+"]"+effects[i].name + "(" + effects[i].implementor + ")");
		}
		System.out.println("AudioInBufferSize:" + AudioInBuffer.length);
	}

	private void releaseAudioResources() {
		if ( mAudioRecord != null ) {
			mAudioRecord.stop();
			mAudioRecord.release();
		}
		mAudioRecord = null;

		AudioInBuffer = null;
	}

	/**
	 * Buffers are cleared before the threads exist, since afterwards the threads own them. If the
	 * recorder cannot be created, bStop is set back so a later stop() does nothing.
	 */
	public void start() {
		if ( bStart ){	//already running 
			return;
		}
		bStop = false;
		m_incoming.clear();
		diffBuffer.clear();

		AudioResources();
		if ( mAudioRecord == null ) {
			bStop = true;
			return;
		}
		// Recording must begin before the input thread calls read.
		mAudioRecord.startRecording();
		thresholdCal();
		inputThread = new Thread(inputProcessor);
		inputThread.start();
		
		diffThread = new Thread(diffProcessor);
		diffThread.start();
		
		bStart = true;
		System.out.println("audioReceiver::start");
	}
	
	/**
	 * bStop is set first so both loops exit, and the joins ensure no thread touches the recorder
	 * or buffers before they are released; clearing bStart at the end allows a restart.
	 */
	public void stop() {
		if ( bStop ){	//already Stopped 
			return;
		}
		//stop thread		
		bStop = true;
		try {
			inputThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {
			diffThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		stopCapture();
		releaseAudioResources();
		bStart = false;
		System.out.println("audioReceiver::stop");
	}

	/**
	 * Only logs the device model; the thresholds adapt per sample in processInputBuffer.
	 */
	private void thresholdCal() {
		String model = Build.MODEL;

		System.out.println("model: " + model);
	}

	private Runnable inputProcessor = new Runnable() {
		@Override
		public void run() {
			int readSample ;
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			phaseRx = 0;
			while (!bStop) {
				// A negative error code from read makes processInputBuffer's loop run zero times.
				readSample = mAudioRecord.read(AudioInBuffer, 0, AudioInBuffer.length);
				processInputBuffer( readSample );
			}
		}		
	};

	private Runnable diffProcessor = new Runnable() {
		@Override
		public void run() {
			// Polls every 10 ms while no run lengths are queued.
			while (!bStop) {
				if ( diffBuffer.length() != 0 ) {
					processDiffBuffer();
				} else {
		            try {
                        Thread.sleep(10);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
				}
			}
		}		
	};
	
	private void processInputBuffer(int readSample){
		short inbyte_F0 = 0;
		for(int i = 0; i < readSample; i++){
			lastSample = sample;
			lastSample_F0 = sample_F0;			
			inbyte_F0 = (short)AudioInBuffer[i];
			
			valPrev[4] = valPrev[3];
			valPrev[3] = valPrev[2];
			valPrev[2] = valPrev[1];
			valPrev[1] = valPrev[0];
			valPrev[0] = (int)AudioInBuffer[i];
			// Integer average, e.g. 100, 200, 300, 400, 500 gives 300.
			int avg = (valPrev[0] + valPrev[1] + valPrev[2] + valPrev[3] + valPrev[4])/5;
			
			// Peaks grow by a thirtieth of the average and thresholds are a fifth of the peak:
			// from symbol_max 0, an average of 3000 gives symbol_max 100 and athreshold_h 20.
			if ( avg > symbol_max ) {
				symbol_max += (avg / 30);
				athreshold_h = symbol_max / 5;
			}else if ( avg < symbol_min ) {
				symbol_min += (avg / 30);
				athreshold_l = symbol_min / 5;
			}else if( avg < THRESHOLD_PREAMBLE_H_F0 && symbol_max >= THRESHOLD_PREAMBLE_H_F0 ) {
				symbol_max -= (symbol_max/100);
				athreshold_h = symbol_max / 5;				
			} else if( avg > THRESHOLD_PREAMBLE_L_F0 && symbol_min <= -THRESHOLD_PREAMBLE_L_F0 ) {
				symbol_min -= (symbol_min/100);
				athreshold_l = symbol_min / 5;				
			}
						
			int level = avg;
			if(!integrator) {
				level = inbyte_F0;
			}
			//Simple Mid level crossing averaging slicer
			if(level > athreshold_h ){
				sample = 1;
			} else if(level < athreshold_l ) {
				sample = 0;
			}
			phaseRx++;
			// Capture begins after more than 20 consecutive transitions closer than 16 samples
			// apart.
			if ( capture_enable == true && capture_preamble_count > 20) {
				capture_start = true;
			}
			
			if ( capture_start == true ) {
				String strMsg = "\r\n" + phaseRx + "," + (int)inbyte_F0;
				synchronized (this) {
					if ( m_log != null ) {
						m_log.write (strMsg);
					}
				}
				// After 10000 logged samples the log file is closed and the trigger counters
				// reset.
				if(++capture_count > 10000 ) {
					stopCapture();
					capture_start = false;
					capture_count = 0;
					capture_preamble_count = 0;
				}
			}

			// on a level transition, queue the sample count since the previous one
			if(sample != lastSample || (sample == lastSample && sample_F0 != lastSample_F0 )){
				if ( capture_enable == true ) {
					if ( phaseRx < 16 ) {
						capture_preamble_count++;
					} else {
						capture_preamble_count = 0;
					}
				}
				// Runs longer than 127 are stored as 127, which still exceeds the reset limit of
				// 30.
				diffBuffer.put((byte)Math.min(phaseRx, Byte.MAX_VALUE));
				phaseRx = 0;
			}
		}
	}

	/**
	 * Consumes queued run lengths and drives the preamble, bit and packet state machine.
	 */
	private void processDiffBuffer(){
		for (int i = 0; i < diffBuffer.length(); i++) {
			
			diff_prev = diff;
			try {
				diff = (int)diffBuffer.get();
			} catch (EOFException e) {
				e.printStackTrace();
				return;
			}

			// A run over 30 samples means a gap: the partial packet is dropped and preamble search
			// restarts.
			if(diff > LONG_USL ) { // USL for long range
				state = inputState.AIO_BIT_PREAMBLE;
				preamble_count = 0;
                synchronized (this) {
                    m_incoming.clear();
                }
				System.out.print("+");
	        } else { 
	            if (state == inputState.AIO_BIT_PREAMBLE) {
	                // A preamble is more than 8 short runs followed by a long one. The switch
	                // below then runs the START case with that same long run.
	                if ((diff > DIFF_THRESHOLD) && (diff_prev < DIFF_THRESHOLD) && (preamble_count > 8)) {
	                    if(capture_start == true ) {
	                        System.out.print("P:" + diff + " preamble_count:" + preamble_count);
	                    } else {
	                        System.out.print("_");
	                    }
	                    state = inputState.AIO_BIT_START;
	                    preamble_count = 0;
	                } else {
	                    if(diff_prev < DIFF_THRESHOLD) preamble_count++;
	                    else preamble_count = 0;
	                }
	            }
	            switch(state) {
	            case AIO_BIT_START:
	                // Resets the byte accumulators; the next run is the first data run.
	                half_symbol_count = 0;
	                uartByteRx = 0;
	                bitNum = 0;
	                state = inputState.AIO_BIT_DECODE;
	                break;
	            case AIO_BIT_DECODE:
	                // A 1 bit is two short runs, where the first only sets half_symbol_count, and
	                // a 0 bit is one long run. Bits fill uartByteRx from bit 0 upward.
	                if(diff < DIFF_THRESHOLD && half_symbol_count == 0) {
	                	half_symbol_count = 1;
	                    break;
	                }
                	half_symbol_count = 0;
	                if(diff < DIFF_THRESHOLD) {
	                    uartByteRx |= 1 << (bitNum);
	                    if(diff_prev >= DIFF_THRESHOLD) System.out.print("?");
	                }
	                bitNum++;
	                if(bitNum == 8) {
	                    // Adding 256 keeps two hex digits: 0x0B gives 267, "10b", then "0B".
	                    String strByteRx = Integer.toHexString((uartByteRx&0xFF) + 256).substring(1).toUpperCase(Locale.US);
	                    System.out.print(strByteRx);
	                } else {
	                    // Continues the for loop with the next run until 8 bits are in.
	                    continue;
	                }
	                // While the packet is empty, only 0xBB is kept; any other byte is discarded.
	                if ( uartByteRx != (byte)RCP_PKT_PRAMBL && m_incoming.size() == 0 ) {
	                    uartByteRx = 0;
	                    bitNum = 0;
		            } else {
	                    m_incoming.add(uartByteRx);
	                    uartByteRx = 0;
	                    bitNum = 0;
	                }
	
	                if ( m_incoming.size() < (RCP_HEADEND_CRC_LEN) )
	                    break;

	                // The payload length is big-endian in header bytes 2 and 3 after the preamble,
	                // list indexes 3 and 4.
	                int nLenRx = ((m_incoming.get( RCP_PRAMBL_LEN + 2)&0xFF) << 8)
	                                | (m_incoming.get( RCP_PRAMBL_LEN + 3)&0xFF);
	                // Lengths over 288 cannot be valid, so the packet is dropped.
	                if ( nLenRx > (288) ) {
	                    System.out.println(" 2. processInputBuffer: clear");
                        m_incoming.clear();
	                    state = inputState.AIO_BIT_PREAMBLE;
	                    continue;
	                }
	
	                // E.g. length 16 needs 24 bytes, with the end marker at index 21.
	                if ( m_incoming.size() != nLenRx + (RCP_HEADEND_CRC_LEN))
	                    break;
	                if ( m_incoming.get( RCP_PRAMBL_LEN + RCP_HEADER_LEN + nLenRx) != (byte)RCP_PKT_ENDMRK ) {
	                    System.out.println(" 3. processInputBuffer: clear");
	                    System.out.print(" ");
	                    m_incoming.clear();
	                    state = inputState.AIO_BIT_PREAMBLE;
	                    continue;
	                }
	                System.out.println(" ");
	                // Unboxes the list into a plain byte array for the listener.
	                Byte[] tes = m_incoming.toArray(new Byte[0]);
					byte[] bytes = new byte[m_incoming.size()];
					int index = 0;
					for (Byte element : tes) {
						bytes[index++] = element;
					}
					notifyBytesAvailable(bytes);
					m_incoming.clear();
					state = inputState.AIO_BIT_PREAMBLE;
					break;
	            default:
	                break;
	            }
	        }
		}
	}

	private void notifyBytesAvailable(byte[] bytes) {
		if (bytesAvailableListener != null) {
			bytesAvailableListener.onBytesAvailable(bytes);
		}
	}

	/**
	 * Keeps one listener, replacing any earlier one; it is called on the decode thread.
	 */
	public void registerBytesAvailableListener(OnBytesAvailableListener listener) {
		bytesAvailableListener = listener;
	}
	public boolean isDoFirFiltering() {
		return integrator;
	}

	public void setThresholdPreamble(int val) {

	}

	public void setDoFirFiltering(boolean bFir) {
		integrator = bFir;
	}

	public boolean isCaptureEnable() {
		return capture_enable;
	}

	/**
	 * Builds a name such as prefix_model_YYYYMMDDhhmmss.csv.
	 */
	public synchronized void startCapture( String prefix ) {
		long now = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();               
        cal.setTimeInMillis(now); // 시간설정	            
        String filename = prefix + "_" 
        		+ Build.MODEL + "_" 
        		+ Integer.toString(cal.get(Calendar.YEAR)) 
        		+ Integer.toString(cal.get(Calendar.MONTH) + 101).substring(1) 
        		+ Integer.toString(cal.get(Calendar.DAY_OF_MONTH) + 100).substring(1)
        		+ Integer.toString(cal.get(Calendar.HOUR_OF_DAY) + 100).substring(1)
        		+ Integer.toString(cal.get(Calendar.MINUTE) + 100).substring(1)
        		+ Integer.toString(cal.get(Calendar.SECOND)+ 100).substring(1)
        		+ ".csv";
		// Closes any open log before the new one is created.
		stopCapture();
		m_log = new Logger();
		m_log.initFile("AudioTest", filename);
		capture_enable = true;
	}
	
	/**
	 * Synchronized on the same object as the input thread's log write, so the file is never
	 * released mid-write; capture_enable is left set.
	 */
	public synchronized void stopCapture() {
		if ( m_log != null ) {
			m_log.releaseFile();
			m_log = null;
		}
	}
}
