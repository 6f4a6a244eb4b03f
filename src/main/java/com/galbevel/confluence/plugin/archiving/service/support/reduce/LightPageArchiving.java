/*
 * Detached copy of a PageArchiving record: a snapshot of the fresh page, the action, the archiver
 * name, the reason and the skipped flag. It can produce an anonymized copy for DataAnonymizer.
 * Only private constructors set the fields and the class has no setters. A null archiver name
 * marks an automatic archiving.
 */
package com.galbevel.confluence.plugin.archiving.service.support.reduce;

import com.galbevel.confluence.plugin.archiving.model.Anonymizable;
import com.galbevel.confluence.plugin.archiving.model.PageArchiving;

public class LightPageArchiving implements Anonymizable<LightPageArchiving> {

    private LightPage freshPage;
    private String archivingAction;
    private String archiverName;
    private String reason;
    private boolean skipped;


    /**
     * The fresh page becomes a LightPage, or stays null when the PageArchiving has none.
     */
    public static LightPageArchiving fromPageArchiving(PageArchiving pageArchiving) {
        return new LightPageArchiving(pageArchiving);
    }


    /**
     * Only archiverName changes. The same freshPage snapshot is shared, so its creator and last
     * modifier names stay visible.
     */
    @Override
    public LightPageArchiving anonymized() {
        // This returns a new instance and leaves the original unchanged. An automatic archiving
        // keeps its null archiver name, so it still reports isAutomatic().
        return new LightPageArchiving(freshPage, archivingAction, archiverName != null ? "undisclosed user" : null, reason, skipped);
    }


    private LightPageArchiving(PageArchiving pageArchiving) {
        this(pageArchiving.getFreshPage() != null ? LightPage.fromPage(pageArchiving.getFreshPage()) : null,
                pageArchiving.getArchivingAction(), pageArchiving.getArchiverName(), pageArchiving.getReason(), pageArchiving.isSkipped());
    }

    /**
     * Both the conversion path and anonymized() end here, so all fields are set in one place.
     */
    private LightPageArchiving(LightPage freshPage, String archivingAction, String archiverName, String reason, boolean skipped) {
        this.freshPage = freshPage;
        this.archivingAction = archivingAction;
        this.archiverName = archiverName;
        this.reason = reason;
        this.skipped = skipped;
    }

    public LightPage getFreshPage() {
        return freshPage;
    }

    public String getArchivingAction() {
        return archivingAction;
    }

    public String getArchiverName() {
        return archiverName;
    }

    /**
     * An anonymized manual archiving still has a non-null name, so this stays false for it.
     */
    public boolean isAutomatic() {
        return archiverName == null;
    }

    public String getReason() {
        return reason;
    }

    public boolean isSkipped() {
        return skipped;
    }

    @Override
    public String toString() {
        // Prints "<no page>" for a missing page, and "null" as the archiver of an automatic
        // archiving.
        return String.format("LightPageArchiving \"%s\" %s by %s (skipped: %s)",
                freshPage != null ? freshPage.getTitle() : "<no page>", archivingAction, archiverName, skipped);
    }

}
