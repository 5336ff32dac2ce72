package com.velsavan.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for MongoDB, which cannot be installed on these machines: the in-memory server of
 * de.bwaldvogel:mongo-java-server, listening on 127.0.0.1 at the given port (27017 by default).
 * Its data lives as long as the process.
 */
public class MongoStandIn {

    private MongoStandIn() {
    }

    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        return server;
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        System.out.println("MongoDB stand-in at mongodb://127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
