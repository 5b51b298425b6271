package com.solreto.api;

import com.solreto.models.Publication;
import com.solreto.models.PublicationGroup;

import f.q.f_2;
import f.q.s;

import java.util.ArrayList;

public interface PublicationApi {
    /**
     * PublicationGroup.Collection is the one type that ApiClient's adapter factory leaves inside
     * its data envelope.
     */
    @f_2("/api/v4/publication_groups.json")
    f.b_2<PublicationGroup.Collection> getPublicationGroups();

    @f_2("/api/v4/publications.json")
    f.b_2<ArrayList<Publication>> getPublications();

    @f_2("/api/v4/publications/{id}.json")
    f.b_2<Publication> getPublication(@s("id") int id);
}
