/*
 * Stand-in for MongoDB (not served here): a single-file program that starts mongo-java-server's
 * in-memory backend on localhost:27017 (or the port given). Run it with the project's test
 * classpath, which holds mongo-java-server, as stubs/services.sh does.
 */
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoServer {

  public static void main(String[] args) {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
    new de.bwaldvogel.mongo.MongoServer(new MemoryBackend()).bind("127.0.0.1", port);
    System.out.println("MongoDB stand-in (mongo-java-server, in memory) on port " + port);
  }
}
