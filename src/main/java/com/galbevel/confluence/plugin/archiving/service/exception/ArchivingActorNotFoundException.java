/*
 * Separate subtype of ArchivingActorException, so handlers can catch it apart from the invalid
 * case; the parent keeps the actor string.
 */
package com.galbevel.confluence.plugin.archiving.service.exception;

/**
 * Missing/inexistent actor.
 */
public class ArchivingActorNotFoundException extends ArchivingActorException {

	private static final long serialVersionUID = 4621561726312410095L;

	
	public ArchivingActorNotFoundException(String actor) {

		super(actor);
	}
}
