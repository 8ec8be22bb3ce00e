package tmax.webt.external;

import javax.naming.Referenceable;

import tmax.webt.WebtConnectionGroup;

/**
 * WebtConnectionGroup Object를 생성하는 Factory 인터페이스.
 * WEBT JNDI Object(WebtPoolReference)가 구현한다.
 */
public interface WebtConnectionGroupFactory extends Referenceable {

    public WebtConnectionGroup setupConnectionGroup() throws Exception;
}
