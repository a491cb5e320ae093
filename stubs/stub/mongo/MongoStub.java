// Stands in for the MongoDB server (paxlog, GridFS files, $group aggregation): an in-memory mongo-java-server.
package stub.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStub {

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		// Held in memory only, unlike MongoDB.
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
		System.out.println("mongo stand-in on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
