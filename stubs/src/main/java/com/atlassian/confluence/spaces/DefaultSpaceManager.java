package com.atlassian.confluence.spaces;

import com.atlassian.confluence.event.events.space.SpaceCreateEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.standin.ContentStore;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Stand-in of the host: the space manager over the {@link ContentStore}. Creating a space stores
 * it with its description and a home page titled "NAME Home" (saved without a page event) and
 * fires SpaceCreateEvent.
 */
public class DefaultSpaceManager implements SpaceManager {

    private static final Logger log = Logger.getLogger(DefaultSpaceManager.class);

    /** Size of the batches {@link #getSpaces(SpacesQuery)} yields. */
    private static final int BATCH_SIZE = 50;

    private final ContentStore store;

    public DefaultSpaceManager(ContentStore store) {
        this.store = store;
    }

    @Override
    public Space getSpace(String spaceKey) {
        return store.getSpace(spaceKey);
    }

    /** Stores a new space, or writes the changes of a stored one. */
    @Override
    public void saveSpace(Space space) {
        if (store.isStored(space)) {
            space.setLastModificationDate(new Date());
            store.spaceChanged(space);
        } else {
            store.addSpace(space);
        }
    }

    @Override
    public List<Space> getAllSpaces(SpacesQuery query) {
        List<Space> spaces = new ArrayList<>();
        for (Space space : store.getSpaces()) {
            if (query == null || query.matches(space)) {
                spaces.add(space);
            }
        }
        return spaces;
    }

    @Override
    public List<Space> getAllSpaces() {
        return store.getSpaces();
    }

    @Override
    public Iterable<List<Space>> getSpaces(SpacesQuery query) {
        List<Space> spaces = getAllSpaces(query);
        List<List<Space>> batches = new ArrayList<>();
        for (int i = 0; i < spaces.size(); i += BATCH_SIZE) {
            batches.add(new ArrayList<>(spaces.subList(i, Math.min(spaces.size(), i + BATCH_SIZE))));
        }
        return batches;
    }

    /**
     * Creates a current global space. The key must be letters and digits and not taken (ignoring
     * case). The creator (or else the current user) creates the space, its description and home page.
     */
    @Override
    public Space createSpace(String key, String name, String description, User creator) {
        if (key == null || !key.matches("[A-Za-z0-9]+")) {
            throw new IllegalArgumentException("Invalid space key: " + key);
        }
        if (store.getSpace(key) != null) {
            throw new IllegalArgumentException("A space with key " + key + " already exists");
        }
        ConfluenceUser user = creator instanceof ConfluenceUser ? (ConfluenceUser) creator : ContentStore.currentUser();
        Date now = new Date();

        Space space = new Space(key);
        space.setName(name != null ? name : key);
        space.setSpaceType(SpaceType.GLOBAL);
        space.setSpaceStatus(SpaceStatus.CURRENT);
        space.setCreator(user);
        space.setLastModifier(user);
        space.setCreationDate(now);
        space.setLastModificationDate(now);
        SpaceDescription spaceDescription = new SpaceDescription();
        spaceDescription.setBodyAsString(description);
        spaceDescription.setCreator(user);
        spaceDescription.setLastModifier(user);
        space.setDescription(spaceDescription);
        store.addSpace(space);

        Page homePage = new Page();
        homePage.setSpace(space);
        homePage.setTitle(space.getName() + " Home");
        homePage.setCreator(user);
        homePage.setLastModifier(user);
        homePage.setCreationDate(now);
        homePage.setLastModificationDate(now);
        store.addContent(homePage);
        space.setHomePage(homePage);

        log.debug("Created " + space + " with home page " + homePage);
        store.publish(new SpaceCreateEvent(this, space));
        return space;
    }

    @Override
    public void archiveSpace(Space space) {
        space.setSpaceStatus(SpaceStatus.ARCHIVED);
        saveSpace(space);
    }
}
