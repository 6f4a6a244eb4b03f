package com.galbevel.confluence.plugin.archiving.model.ao;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * Global settings Active Objects (AO) representation used to save details such as trusted group.
 *
 */
@Preload
@Table("GLOBAL_SETTINGS")
public interface GlobalSettingsAo extends Entity
{

    /**
     * Gets name of trusted group.
     *
     * @return Name of trusted group.
     */
    @Accessor("TRUSTED_GROUP")
    public String getTrustedGroup();

    /**
     * Sets name of trusted group.
     *
     * @param group name of trusted group.
     */
    @Mutator("TRUSTED_GROUP")
    public void setTrustedGroup(String group);

    /**
     * Gets ID of the default global content archiving configuration.
     *
     * @return ID of the default global content archiving configuration.
     */
    @Accessor("DEFAULT_GLOBAL_CONFIG_ID")
    Integer getDefaultGlobalConfigurationId();

    /**
     * Sets ID of the default global content archiving configuration.
     *
     * @param globalConfigurationId ID of the default global content archiving configuration.
     */
    @Mutator("DEFAULT_GLOBAL_CONFIG_ID")
    public void setDefaultGlobalConfigurationId(Integer globalConfigurationId);

}
