package tmax.bea.jolt.pool;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 서비스 호출 입력값을 구성하기 위한 객체
 *
 */
public class DataSet extends Hashtable {

    public DataSet(){}
    
    /**
     * 
     * 지정된 cell size 만큼을 입력값을 위한 요소로 생성한다
     * @param initialCapacity 입력값 요소 개수
     */
    public DataSet(int initialCapacity){
    	super(initialCapacity);
    }
    
    /**
     * 데이터셋에 <code>fldName</code>에 대한 입력값 개수를 반환한다.
     * <code>fldName</code>은 서버의 FDL 의 key name과 대응된다.
     * @param fldName field name
     * @return 입력값 개수;<code>0</code>if no data exists
     */
    public int getCount(String fldName){ 
    	// Each field name maps to a Vector of values, so a missing name counts as zero values.
    	Vector v = (Vector)super.get(fldName);
    	if(v == null) return 0;
    	else return v.size();
    }

    /**
     * 데이터셋에 <code>name</code>에 대한 입력값 중에 <code>index</code>값의 데이터를 반환한다
     * 데이터가 없거나 <code>index</code>가 범위를 넘으면 <code>exclude</code>를 반환한다
     * 
     * @param name field name
     * @param index index of field value
     * @param exclude field value if no field value exist or exceed index
     * @return field value object or exclude value
     */
    public Object getValue(String name, int index, Object exclude){ 

    	Vector v = (Vector)super.get(name);
    	if ( v==null ) return exclude;
    	else if ( (v.size() - 1 < index) ){
    		return exclude;
    	}
    	else{
    		return v.get(index);
    	}
    }
    
    /**
     * 데이터셋에 <code>name</code>에 대한 입력값 중에 첫번째 값을 반환한다
     * 데이터가 없으면 <code>exclude</code>를 반환한다
     * @param name field key
     * @param exclude field value if no field value 
     * @return field value object or exclude value
     */
    public Object getValue(String name, Object exclude){
    	return getValue(name, 0, exclude);
    }

    /**
     * 데이터셋에 <code>name</code>에 대한 입력값 중에 <code>index</code> 위치에 <code>value</code>를 설정한다
     * <code>name</code>에 해당 데이터가 없거나 열거된 값들보다 <code>index</code>가 클 경우 추가된다 
     * @param name field key
     * @param index set by index 
     * @param value field value
     */
    public void setValue(String name, int index, Object value){
    	Vector v = (Vector)super.get(name);
    	if ( v==null ){
    		// The Vector is created on the first set and stored under the name.
    		v = new Vector();
    		put(name,v);
    	}
    	// An index past the end or below zero appends instead of replacing; with 2 values, index 5
    	// lands at position 2, not 5.
    	if ( ((v.size() - 1)<index) || (index<0) ){
    		v.add(value);
    	}else{
    		v.set(index,value);
    	}
    }
    
    /**
     * 데이터셋에 <code>name</code>에 대한 입력값 중에 첫번째 값을 설정한다
     * @param name field key
     * @param value field value
     */
    public void setValue(String name, Object value){ 	
    	setValue(name, 0, value);
    }
}
