package tmax.bea.jolt.pool;

import java.io.Serializable;
import java.util.Map;

/**
 * EntJolt 서비스 호출결과
 */
public class Result extends DataSet implements Cloneable,Map,Serializable{

    /**
     * Nothing in this class assigns it, so a new Result reports 0.
     */
    private int applicationCode;

	/**
	 * 업무에러가 발생하면 업무에러코드를 반환한다
	 * @return application code
	 */
	public int getApplicationCode() {
		return applicationCode;
	}
}
