/*
 * Writes agent protocol messages to the Android log under one tag, gated by a numeric tag level.
 * Info and warning output passes through isLoggable, but error output does not. logPacket prints a
 * server request's fields, then hands the raw packet to logStream, which reads the bytes as UTF-8
 * text and logs them as one info message.
 */
package com.telvafen.mdm;

import android.util.Log;

import com.telvafen.mdm.status.ServerRequest;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public final class ProtocolLog {

	public static final int TAG_SERVERREQ = 12;
	private static final String TAG_MSG = "MDMClientProtocol";

	/**
	 * True only for tags of 1 or below: tag 1 is loggable, while TAG_SERVERREQ at 12 is not.
	 */
	public static boolean isLoggable(int tag) {

		if (1 >= tag) {
			return true;
		}

		return false;
	}


	public static void logInfo(String msg, int tag) {

		if ( isLoggable(tag) ) {
			// A null message is replaced by a fixed line logged at error level, whatever level was
			// requested.
			if (msg == null) {
				Log.e( TAG_MSG, "No log data supplied" );
			} else {
				Log.i(TAG_MSG, msg);
			}
		}
	}

	public static void logWarn(String msg, int tag) {

		if ( isLoggable(tag) ) {
			if (msg == null) {
				Log.e( TAG_MSG, "No log data supplied" );
			} else {
				Log.w(TAG_MSG, msg);
			}
		}
	}

	public static void logError(String msg) {


		if (msg == null) {
			Log.e( TAG_MSG, "No log data supplied" );
		} else {
			Log.e(TAG_MSG, msg);
		}

	}

	/**
	 * Returns null when packetLength is 0, or after consuming the stream for logging; otherwise
	 * the stream comes back untouched. A packetLength of -1 reads to the end of the stream. A
	 * positive length stops after the first 1024-char read that brings the count to it or past, so
	 * up to 1023 extra chars can be logged.
	 */
	private static InputStream logStream(InputStream stream, int packetLength) throws IOException {
		
		if (packetLength == 0 ) {
			stream = null;
		} else if (isLoggable(TAG_SERVERREQ)) {

			// Read the data into a string so it can be passed to the logger.

			Writer writer = new StringWriter();
			
			String data = null;

			char[] buffer = new char[1024];
			
			if (stream != null) {

				Reader reader = new BufferedReader(new InputStreamReader(stream ,"UTF-8"));
				int count = 0;
				int n = 0;

				while ((n = reader.read(buffer)) != -1) {

					writer.write(buffer, 0, n);
					count += n;

					if (packetLength == -1) {
						continue;
					}
					if (count >= packetLength) {
						break;
					}
				}
				data = writer.toString();
			} else {
				data = "";
			}
			ProtocolLog.logInfo(data, TAG_SERVERREQ);
			
			stream = null;
		}
		return stream;
	}


	public static void logPacket(ServerRequest req, int packetLen, byte[] buffer) throws IOException {
		
		if ( isLoggable(TAG_SERVERREQ)) {
			logWarn("Receiving : ", TAG_SERVERREQ);
			logInfo("Packet Len  : "+packetLen, TAG_SERVERREQ);
			logInfo("Next Command: "+ req.retryDelay, TAG_SERVERREQ);
			logInfo("Wait        : "+ req.priority , TAG_SERVERREQ);
			logInfo("Error Code  : "+ req.statusCode, TAG_SERVERREQ);
			logInfo("Error Msg   : "+ req.errorMessage, TAG_SERVERREQ);
			logInfo("Transaction : "+ req.sequence, TAG_SERVERREQ);
			
			InputStream stream =   (buffer== null || buffer.length == 0 ) ? null : new ByteArrayInputStream(buffer) ;
			
			if (stream != null) {
				 logStream(stream, buffer.length );
			} 
		
			logWarn("-----------------------------------------------------------\n", TAG_SERVERREQ);
		}
	}
	
}
