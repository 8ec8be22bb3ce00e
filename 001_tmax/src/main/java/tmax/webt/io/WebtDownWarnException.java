package tmax.webt.io;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtException;

class WebtDownWarnException extends WebtException {

	/**
	 * Carries the buffer that was being sent, so a caller can get it back.
	 */
	private WebtBuffer sndBuffer;

	/**
	 * 송신 버퍼(sndBuffer)를 담은 Exception을 생성한다.
	 */
	public WebtDownWarnException(WebtBuffer sndBuffer) {
		this.sndBuffer = sndBuffer;
	}
	
	/**
	 * 이 Exception의 송신 버퍼(sndBuffer)를 반환한다.
	 */
	public WebtBuffer getSndBuffer() {
		return sndBuffer;
	}

}
