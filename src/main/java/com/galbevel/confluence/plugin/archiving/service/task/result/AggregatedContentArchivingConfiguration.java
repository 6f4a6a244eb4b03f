/*
 * Combines any number of archiving configurations into one set of flags, each true once at least
 * one merged configuration enables it. Start from allDisabled and call merge once per
 * configuration. Every flag can only go from false to true, so the order of merges does not matter
 * and merging the same configuration twice changes nothing. The three strategy flags record which
 * strategy types occur among the merged configurations, and several can be true at once.
 */
package com.galbevel.confluence.plugin.archiving.service.task.result;

import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;
import com.galbevel.confluence.plugin.archiving.model.type.ContentArchivingStrategyType;

import java.io.Serializable;

public class AggregatedContentArchivingConfiguration implements Serializable {

    private boolean pageViewTrackingOfAnyTypeEnabled = false;

    private boolean pageExpirationTrackingOfAnyTypeEnabled = false;

    private boolean pageArchivingOfAnyTypeEnabled = false;

    private boolean copyAndTrashStrategyEnabled = false;

    private boolean moveStrategyEnabled = false;

    private boolean trashStrategyEnabled = false;

    /**
     * Private, so allDisabled is the only way to get an instance, and every flag starts false.
     */
    private AggregatedContentArchivingConfiguration() {
    }

    public static AggregatedContentArchivingConfiguration allDisabled() {
        return new AggregatedContentArchivingConfiguration();
    }

    /**
     * ORs each flag with the matching setting of other. Both other and its strategy type must be
     * non-null, or the call throws NullPointerException. For example, merging a MOVE and then a
     * TRASH configuration leaves moveStrategyEnabled and trashStrategyEnabled true and
     * copyAndTrashStrategyEnabled false.
     */
    public void merge(final ContentArchivingConfiguration other) {
        this.pageViewTrackingOfAnyTypeEnabled = this.pageViewTrackingOfAnyTypeEnabled ||
                other.isPageViewTrackingOfAnyTypeEnabled();
        this.pageExpirationTrackingOfAnyTypeEnabled = this.pageExpirationTrackingOfAnyTypeEnabled ||
                other.isPageExpirationTrackingOfAnyTypeEnabled();
        this.pageArchivingOfAnyTypeEnabled = this.pageArchivingOfAnyTypeEnabled ||
                other.isPageArchivingOfAnyTypeEnabled();
        this.copyAndTrashStrategyEnabled = this.copyAndTrashStrategyEnabled ||
                other.getArchivingStrategyType().equals(ContentArchivingStrategyType.COPY_AND_TRASH);
        this.moveStrategyEnabled = this.moveStrategyEnabled ||
                other.getArchivingStrategyType().equals(ContentArchivingStrategyType.MOVE);
        this.trashStrategyEnabled = this.trashStrategyEnabled ||
                other.getArchivingStrategyType().equals(ContentArchivingStrategyType.TRASH);
    }

    public boolean isPageViewTrackingOfAnyTypeEnabled() {
        return pageViewTrackingOfAnyTypeEnabled;
    }

    public boolean isPageExpirationTrackingOfAnyTypeEnabled() {
        return pageExpirationTrackingOfAnyTypeEnabled;
    }

    public boolean isPageArchivingOfAnyTypeEnabled() {
        return pageArchivingOfAnyTypeEnabled;
    }

    public boolean isCopyAndTrashStrategyEnabled() {
        return copyAndTrashStrategyEnabled;
    }

    public boolean isMoveStrategyEnabled() {
        return moveStrategyEnabled;
    }

    public boolean isTrashStrategyEnabled() {
        return trashStrategyEnabled;
    }
}
