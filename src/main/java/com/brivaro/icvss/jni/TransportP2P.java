/*
 * Drives a native UDP peer-to-peer session using the STUN address and role given to the
 * constructor. gather creates the native object on first use and gathers candidates, punch passes
 * the remote host and server addresses to it, and close destroys it. setListener must be called
 * before the first gather, because creation is skipped while listener is null.
 */
package com.brivaro.icvss.jni;

import com.brivaro.icvss.utils.ELog;

public class TransportP2P {
	private static final String TAG = "TransportP2P";
	private long p2p = 0;
	private String stunip = null;
	private int stunport = 0;
	private NativeP2PListener listener = null;
	private boolean beControlled;

	public TransportP2P(String _stunip, int _stunport, boolean _beControlled) {
		stunip = _stunip;
		stunport = _stunport;
		beControlled = _beControlled;

	}

	private native long nativeCreate(int controlling, NativeP2PListener l);

	private native void nativeDestroy(long p);

	private native int nativeGather(long p, String stunip, int stunport);

	private native int nativePunch(long p, String remoteHostIp, int remoteHostPort,
			String remoteSrvIp, int remoteSrvPort);

	public long getChannel() {
		return p2p;
	}

	public void setListener(NativeP2PListener l) {
		listener = l;
	}

	public int gather() {
		if (p2p == 0) {
			if (listener != null) {
				// beControlled true becomes 1 and false becomes 0 for the native controlling
				// argument.
				p2p = nativeCreate(beControlled ? 1 : 0, listener);
			}
		}
		ELog.i(TAG, "[UDPP2P] gather");
		// The result of nativeGather is discarded, and gather returns 0 whatever it was.
		nativeGather(p2p, stunip, stunport);

		return 0;
	}

	public void punch(String remoteHostIp, int remoteHostPort, String remoteSrvIp,
			int remoteSrvPort) {
		ELog.i(TAG, "remote host ip: " + remoteHostIp);
		ELog.i(TAG, "remote host port: " + remoteHostPort);
		ELog.i(TAG, "remote srv ip: " + remoteSrvIp);
		ELog.i(TAG, "remote srv port: " + remoteSrvPort);
		nativePunch(p2p, remoteHostIp, remoteHostPort, remoteSrvIp, remoteSrvPort);
	}

	public void close() {
		ELog.i(TAG, "close");
		if (p2p != 0) {
			nativeDestroy(p2p);
			p2p = 0;
		}
	}
}
