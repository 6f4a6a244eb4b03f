/*
 * Contract for a way of archiving the pages of one space into a context.
 */
package com.galbevel.confluence.plugin.archiving.service.strategy;

public interface ContentArchivingStrategy {

	public boolean requiresSortedFreshPages(int totalNumberOfPages);

	public void execute(ContentArchivingExecutionSpecification spec, ContentArchivingExecutionContext context);

}
