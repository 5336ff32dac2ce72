/*
 * Turns Index entries into MongoDB indexes on a named collection, or drops them. createIndexes
 * maps each Unique entry to an ascending unique IndexModel and each Normal entry to a plain
 * ascending one, then submits them in one batch and prints the names the server returns. Both
 * methods get the collection from MongoManager.getCollection, so MongoManager.init must have
 * succeeded first.
 */
package com.velsavan.mongo;

import com.mongodb.DuplicateKeyException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.IndexModel;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.velsavan.domain.model.Index;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bson.Document;

public class MongoIndexManager {

    /**
     * Builds one ascending, possibly compound index per Index entry, then sends them in one call.
     */
    public void createIndexes(String collectionName, List<Index> indexes) {
        // Only DuplicateKeyException is caught and printed; any other exception from the lookup or
        // the index call reaches the caller.
        try {
            MongoCollection<Document> collection = MongoManager.getCollection(collectionName);
            // A null or empty list makes no index call, though the collection is still looked up
            // first.
            if (indexes != null && !indexes.isEmpty()) {
                List<IndexModel> indexModels = indexes.stream()
                        .map(index -> {
                            if (index.getIndex() == com.velsavan.constant.enums.IndexType.Unique) {
                                IndexOptions indexOptions = new IndexOptions().unique(true);
                                // Key order follows getColumns, so columns a then b give the
                                // compound key a:1, b:1.
                                return new IndexModel(Indexes.ascending(index.getColumns()), indexOptions);
                            } else if (index.getIndex() == com.velsavan.constant.enums.IndexType.Normal) {
                                return new IndexModel(Indexes.ascending(index.getColumns()));
                            }
                            // Only Unique and Normal produce an index. Primary entries become null
                            // and are filtered out.
                            return null;
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());

                // Skips the server call when no entry produced a model.
                if (!indexModels.isEmpty()) {
                    List<String> createdIndexNames = collection.createIndexes(indexModels);
                    System.out.printf("Index created: %s%n", String.join(" -- ", createdIndexNames));
                }
            }
        } catch (DuplicateKeyException e) {
            System.out.printf("duplicate field values encountered, couldn't create index: \t%s\n", e);
        }
    }

    public void dropIndexes(String collectionName) {
        MongoCollection<Document> collection = MongoManager.getCollection(collectionName);
        // Drops every index on the collection except the built-in _id index.
        collection.dropIndexes();
    }

}
