/*
 * Subtype of ArchivingActorException with no fields of its own; the parent constructor stores the
 * actor string, which getActor returns.
 */
package com.galbevel.confluence.plugin.archiving.service.exception;

/**
 * Invalid actor.
 */
public class ArchivingActorInvalidException extends ArchivingActorException {

	private static final long serialVersionUID = -4696254123770910062L;

	
	public ArchivingActorInvalidException(String actor) {

		super(actor);
	}
}
