import com.belrevex.ccgames.center.vo.ItemList;
import com.belrevex.ccgames.center.vo.ItemUnit;
import com.belrevex.ccgames.centergate.client.CenterRepo;
import com.belrevex.ccgames.centergate.client.CenterRepoImpl;

/**
 * Creates a user on the CenterGate server named in the settings file, changes its gold, adds
 * items and reads them back. Run from the project root, see README.
 */
public class CenterExample {

    public static void main(String[] args) throws Exception {
        CenterRepo repo = new CenterRepoImpl(args.length > 0 ? args[0] : "002_ccgames/conf/cgate.properties");
        String openId = "player-" + System.currentTimeMillis();
        long userId = repo.newUser("example", "app1", openId);
        System.out.println("new user " + userId + ", found again as " + repo.getUserId("example", "app1", openId));
        System.out.println("gold after +500: " + repo.changeGold(userId, 500));
        System.out.println("gold after -120: " + repo.changeGold(userId, -120));
        ItemList items = new ItemList();
        items.changeNoCheck("slots.spin", 3, 0);
        items.changeNoCheck("slots.bomb", 1, System.currentTimeMillis() + 86400000L);
        System.out.println("items added: " + repo.changeItems(userId, items));
        for (ItemUnit item : repo.getAllItems(userId, "slots.").items) {
            System.out.println("item " + item.itemID + " x" + item.itemCount);
        }
        repo.shutdown();
    }

}
