import com.belrevex.ccgames.bigate.client.service.BiService;

/**
 * Reports three BI events to the BiGate server named in the settings file, then shuts down.
 * Run from the project root, see README.
 */
public class BiExample {

    public static void main(String[] args) throws Exception {
        BiService bi = new BiService();
        bi.init(args.length > 0 ? args[0] : "001_client/conf/bigate.properties");
        // The pooled clients connect and log in in the background.
        Thread.sleep(1000);
        bi.send("login", "10001", "android");
        bi.send("pay", "10001", "6.00");
        bi.send("logout", "10001");
        Thread.sleep(500);
        bi.shutdown();
    }

}
