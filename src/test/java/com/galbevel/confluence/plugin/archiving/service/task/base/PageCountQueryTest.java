package com.galbevel.confluence.plugin.archiving.service.task.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.standin.Host;
import com.galbevel.confluence.plugin.archiving.service.support.SqlHelper;
import com.galbevel.confluence.plugin.archiving.service.task.ContentLifecycleLongRunningTaskManager;

import org.junit.jupiter.api.Test;

/**
 * The page-count query over the host's CONTENT table, run by SqlHelper: current pages of the space
 * alone, each once whatever its versions; -1 when the query fails or gives no row.
 */
class PageCountQueryTest {

	@Test
	void countsCurrentPagesOfTheSpaceOnce() throws Exception {
		try (Host host = Host.boot()) {
			for (String line : new String[] { "user admin admin", "login admin", "space DOC Documentation",
					"page DOC Edited", "edit 4", "edit 4", "page DOC Trashed", "space OTHER Other", "page OTHER Any" }) {
				host.run(line);
			}
			PageManager pages = host.getBean(PageManager.class);
			pages.getPage("DOC", "Trashed").trash();
			host.getBean(CommentManager.class).addCommentToObject(pages.getPage("DOC", "Edited"), null, "a comment");
			Space doc = host.getBean(SpaceManager.class).getSpace("DOC");
			AbstractPageCountingLongRunningTask task = host.getBean(ContentLifecycleLongRunningTaskManager.class)
					.createSpaceScopedContentQualityAnalyzerLongRunningTask(doc);

			// the home page and Edited (3 versions); not Trashed, the comment, the description or OTHER's pages
			assertEquals(2, task.countPages(doc));

			SqlHelper sql = host.getBean(SqlHelper.class);
			assertEquals(-1, sql.executeCountQuery("SELECT COUNT(*) FROM NO_SUCH_TABLE"));
			assertEquals(-1, sql.executeCountQuery("SELECT CONTENTID FROM CONTENT WHERE 1 = 0"));
		}
	}
}
