package tmax.webt.external;

import java.io.Serializable;
import java.util.ArrayList;

public class ClusteredGroupInfo implements Serializable
{
	private static final long serialVersionUID = 9023189528785875397L;
	private String name;
	private ArrayList clusterList;
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @param clusterList The clusterList to set.
	 */
	public void setMemberGroup(ArrayList clusterList) {
		this.clusterList = clusterList;
	}
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return Returns the clusterList.
	 */
	public ArrayList getClusterList() {
		return clusterList;
	}
}
