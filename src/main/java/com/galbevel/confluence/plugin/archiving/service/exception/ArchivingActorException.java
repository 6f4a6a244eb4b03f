package com.galbevel.confluence.plugin.archiving.service.exception;

/**
 * Base exception for issues arising at the 'actor' level.
 */
public class ArchivingActorException extends ArchivingException {

	private static final long serialVersionUID = 1122506009433146928L;

	private String actor;
	
	
	/**
	 * Keeps the actor in its own field, read back through getActor().
	 */
	public ArchivingActorException(String actor) {
		
		this.actor = actor;
	}
	
	
	public String getActor() {
		return actor;
	}
}
