package tmax.webt.resource;

/**
 * Pairs a property name with three independent flags that say where the property applies. They are
 * not exclusive: the group type entry is both shared and clustered, and the tmax delegation entry
 * is clustered only.
 */
public class WebtProperty
{
    private String name;

    private boolean isGroup;

    private boolean isSharedGroup;

    private boolean isClusteredGroup;

    /**
     * Constructor
     * @param name
     */
    public WebtProperty(String name, boolean isGroup, boolean isSharedGroup, boolean isClusteredGroup)
    {
        // The flags follow the name in the order group, shared, clustered, and propertyList in
        // WebtPropertyNameForJeus relies on that order.
        this.name = name;
        this.isGroup = isGroup;
        this.isSharedGroup = isSharedGroup;
        this.isClusteredGroup = isClusteredGroup;
    }

    /**
     * @return Returns the isClusteredGroup.
     */
    public boolean isClusteredGroup()
    {
        return isClusteredGroup;
    }

    /**
     * @param isClusteredGroup The isClusteredGroup to set.
     */
    public void setClusteredGroup(boolean isClusteredGroup)
    {
        this.isClusteredGroup = isClusteredGroup;
    }

    /**
     * @return Returns the isGroup.
     */
    public boolean isGroup()
    {
        return isGroup;
    }

    /**
     * @param isGroup The isGroup to set.
     */
    public void setGroup(boolean isGroup)
    {
        this.isGroup = isGroup;
    }

    /**
     * @return Returns the isSharedGroup.
     */
    public boolean isSharedGroup()
    {
        return isSharedGroup;
    }

    /**
     * @param isSharedGroup The isSharedGroup to set.
     */
    public void setSharedGroup(boolean isSharedGroup)
    {
        this.isSharedGroup = isSharedGroup;
    }

    /**
     * @return Returns the name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name The name to set.
     */
    public void setName(String name)
    {
        this.name = name;
    }
}
