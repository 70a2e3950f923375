package com.calroren.jpegoptimizer;

import java.io.IOException;
import java.io.InputStream;

public class JPEGQuality {
	int mQuality = 0;
	
	public int getQuality() { return mQuality; }
	
	public JPEGQuality(InputStream stream) {
		try {
			ProcessJPEG(stream);
		} catch (IOException ex) {
	     	mQuality = 100;
	    }
	}
    
	/**
	 * Returns the next marker as 0xFFxx, or 0 at end of stream or on a read error.
	 */
	int ReadJpegMarker(InputStream stream) {
		int one;
		int two;   // two bytes of marker
		try {
			while (true) {
				while (true) {
					one = stream.read();
					if (one == -1) return 0; // end of stream
					if (one == 0xFF) break;
				}
				while (true) {
					two = stream.read();
					if (two == -1) return 0; // end of stream
					// Repeated 0xFF bytes are fill padding before the marker code.
					if (two != 0xFF) break;
				}
				// 0xFF00 is a stuffed data byte inside entropy data, not a marker, so scanning
				// continues.
				if (two != 0x00) break;
			}
		} catch (IOException e) {
			// treat read errors as the end of markers
			return 0;
		}
		return (one*256) + two;
   }

   int ProcessJPEG(InputStream stream) throws IOException {
	    int[]   rawQuant = new int[15];
	    float[] QuantEstimate = { 0, 0, 0 };

		// check for JPEG Start Of Image marker
		for (int i=0; i<2; i++) rawQuant[i] = stream.read();
		if ((rawQuant[0] != 0xFF) || (rawQuant[1] != 0xD8)) { 
			// NOT A JPEG!
			mQuality = 100;
			return 1;
		}

		int marker;
		while (true) {
			marker = ReadJpegMarker(stream);
			if (marker == 0) {
				break;
			}
			// The segment length counts its own two bytes, hence the subtraction.
			int markerLength = stream.read()*0x100 + stream.read() - 2;
			// some images have segment lengths below 2
			if (markerLength < 0) markerLength = 0;

			if (marker != 0xFFDB) {  // not a DQT marker, skip the segment
				// skip may stop short of the count, so it is called until the segment is passed
				long left = markerLength;
				while (left > 0) {
					long skipped = stream.skip(left);
					if (skipped <= 0) break;
					left -= skipped;
				}
				continue;
			}

			// it's a DQT marker! process it here
			int Pq;
			int Tq;
			while (markerLength > 0) {
				Pq = stream.read();
				markerLength -= 1;
				Tq = Pq & 0x0F;
				// The high nibble is the precision, the low nibble the table id.
				Pq = (Pq & 0xF0) / 16;
				float sum = 0.0f;
				float entries = 0.0f;
				// Reads up to 64 entries; with the first excluded, the average covers 63 values.
				while (markerLength > 0 && entries < 64.0f) {
					int z = stream.read();
					// a precision of 1 means 16-bit entries, high byte first
					if (Pq == 1) {
						z = z * 256 + stream.read();
						markerLength -= 1;
					}
					// the first table element is left out of the sum
					if (entries != 0) {
						sum = sum + z;
					}
					markerLength -= 1;
					entries = entries + 1;
				}
				entries -= 1;
				if (Tq < 3) {
					// Tables not yet seen copy this estimate so a missing chroma table does not
					// skew the mean.
					QuantEstimate[Tq] = 100 - sum / entries;
					for (int i = Tq + 1; i < 3; i++) {
						QuantEstimate[i] = QuantEstimate[Tq];
					}
				}
				// Returns once any table with id above 0 is read, so later tables are ignored.
				if (Tq > 0) {
					float eps = 0.49f * 
							Math.abs(QuantEstimate[0] - QuantEstimate[1]) +
							0.49f *
							Math.abs(QuantEstimate[0] - QuantEstimate[2]);
		    		// Averages the three estimates, plus a term that grows with luma/chroma
		    		// disagreement, rounded; floored at 20.
		    		mQuality = (int)((QuantEstimate[0] + 
		    				QuantEstimate[1] + QuantEstimate[2]) / 3 + eps + 0.5f);
		    		if (mQuality < 20) mQuality = 20;
		    		return 0;
				}
			}
		} // end of marker processing

		// Reached when no chroma table was found, as in a grayscale JPEG: the luma estimate,
		// copied to the missing tables, is the result.
		mQuality = (int)(QuantEstimate[0] + 0.5f);

		if (mQuality < 20) mQuality = 20;

		return 0;
	}
}
