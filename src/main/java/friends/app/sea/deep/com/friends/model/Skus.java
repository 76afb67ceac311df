package friends.app.sea.deep.com.friends.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the store product ids in two groups. Each call builds a new ArrayList of two ids, so
 * callers may change the returned list without touching later results.
 */
public class Skus {

    public static List<String> getSubSkus(){
        List<String> list = new ArrayList<>();
        list.add("friends.app.sea.deep.com.friends.1.m");
        list.add("friends.app.sea.deep.com.friends.12.m");
        return list;
    }

    public static List<String> getConsumSkus(){
        List<String> list = new ArrayList<>();
        list.add("friends.app.sea.deep.com.friends.point.300");
        list.add("friends.app.sea.deep.com.friends.point.600");
        return list;
    }

}
