/*
 * Declares a column, with an id and a title, that shows one project property chosen by
 * propertyKey.
 */
package com.melnevo.index.portfolio.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.IPortfolioOverviewColumn;

import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
public record ProjectPropertyColumn(@JsonProperty("id") UUID id,
									@JsonProperty("title") String title,
									@JsonProperty("propertyKey") String propertyKey) implements IPortfolioOverviewColumn {
    private static final long serialVersionUID = 1L;

    @Override
    public ProjectPropertySource source() {
        // Only the key is passed on: two columns with the key "team" yield equal sources, whatever
        // their ids or titles.
        return new ProjectPropertySource(propertyKey);
    }
}
