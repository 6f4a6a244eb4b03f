/*
 * Enumerates notification reasons as plain constants with no data or behaviour.
 */
package com.galbevel.confluence.plugin.archiving.model.type;

/**
 * Notification reasons.
 * 
 */
public enum LifecycleNotificationReason {
    
    AUTHOR,
    LABELER,
    LAST_MODIFIER,
    SPACE_ADMIN,
    SPACE_CREATOR,
    RECIPIENT,
    SUPERVISOR
    
}
