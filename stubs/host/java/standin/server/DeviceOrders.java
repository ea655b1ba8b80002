/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A merchant ordering card readers from the cert server: ORDER_DEVICE on {@link ServerStandIn#CERT}.
 * The price list is the shop's: model 3 (音频刷卡器) 500 yuan, model 5 (刷卡打印一体机) 900 yuan;
 * every line of an order must carry that price and price × number as its total. Accepted orders are
 * kept in the state's {@link Book}.
 */
public final class DeviceOrders {

    /** 商户不存在 */
    public static final String UNKNOWN_MERCHANT = "400101";
    /** 设备清单有误（型号、数量、单价或金额） */
    public static final String BAD_LIST = "400102";

    /** DEVICE_MODEL → price in yuan. */
    static final Map<String, Integer> PRICES = new LinkedHashMap<String, Integer>();

    static {
        PRICES.put("3", 500);
        PRICES.put("5", 900);
    }

    private DeviceOrders() {
    }

    static void install(ServerStandIn server) {
        server.json(ServerStandIn.CERT).op("ORDER_DEVICE", DeviceOrders::order);
    }

    /** One line of an order: a model, how many, its unit price and total (yuan). */
    public static final class Line {
        public final String model;
        public final String name;
        public final int number;
        public final int price;
        public final long total;

        Line(String model, String name, int number, int price, long total) {
            this.model = model;
            this.name = name;
            this.number = number;
            this.price = price;
            this.total = total;
        }

        @Override
        public String toString() {
            return "model " + model + " (" + name + ") × " + number + " @ " + price + " = " + total;
        }
    }

    /** An accepted order. */
    public static final class Order {
        public final String orderId;
        public final String merId;
        public final String userName;
        public final String phone;
        public final String address;
        public final List<Line> lines;
        public final String time;

        Order(String orderId, String merId, String userName, String phone, String address, List<Line> lines,
                String time) {
            this.orderId = orderId;
            this.merId = merId;
            this.userName = userName;
            this.phone = phone;
            this.address = address;
            this.lines = Collections.unmodifiableList(lines);
            this.time = time;
        }

        /** The sum of the lines' totals (yuan). */
        public long amount() {
            long sum = 0;
            for (Line line : lines) {
                sum += line.total;
            }
            return sum;
        }

        @Override
        public String toString() {
            return orderId + " " + time + " merchant " + merId + ", " + userName + " " + phone + ", " + address
                    + ", " + lines + ", " + amount() + " yuan";
        }
    }

    /** The device orders received, in order. */
    public static final class Book {
        private final List<Order> orders = new ArrayList<Order>();

        synchronized Order add(String merId, String userName, String phone, String address, List<Line> lines) {
            String time = Orders.now();
            String id = "DO" + time.substring(0, 8) + String.format("%04d", orders.size() + 1);
            Order order = new Order(id, merId, userName, phone, address, lines, time);
            orders.add(order);
            return order;
        }

        /** Every order so far. */
        public synchronized List<Order> orders() {
            return Collections.unmodifiableList(new ArrayList<Order>(orders));
        }

        /** The last order, or null. */
        public synchronized Order last() {
            return orders.isEmpty() ? null : orders.get(orders.size() - 1);
        }
    }

    /**
     * ORDER_DEVICE {MER_ID, USER_NAME, PHONE, DEVICE_LIST (a JSON array as text: [{DEVICE_MODEL,
     * DEVICE_NAME, NUMBER, DEVICE_PRICE, TOTAL}]), ADDRESS} → {ORDER_ID, AMOUNT}; 400101 unknown
     * merchant, 400102 a bad list.
     */
    static Reply order(Call call) {
        String merId = call.need("MER_ID");
        if (call.state().merchant(merId) == null) {
            return Reply.fail(UNKNOWN_MERCHANT, "商户不存在");
        }
        String userName = call.need("USER_NAME");
        String phone = call.need("PHONE");
        String address = call.need("ADDRESS");
        List<Line> lines = new ArrayList<Line>();
        try {
            JSONArray list = new JSONArray(call.need("DEVICE_LIST"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                String model = item.getString("DEVICE_MODEL");
                Integer price = PRICES.get(model);
                int number = Integer.parseInt(item.getString("NUMBER"));
                if (price == null || number < 1 || !String.valueOf(price).equals(item.getString("DEVICE_PRICE"))
                        || !String.valueOf((long) price * number).equals(item.getString("TOTAL"))) {
                    return Reply.fail(BAD_LIST, "设备清单有误：" + item);
                }
                lines.add(new Line(model, item.optString("DEVICE_NAME"), number, price, (long) price * number));
            }
        } catch (JSONException | NumberFormatException e) {
            return Reply.fail(BAD_LIST, "设备清单有误：" + e.getMessage());
        }
        if (lines.isEmpty()) {
            return Reply.fail(BAD_LIST, "设备清单为空");
        }
        Order order = call.state().deviceOrders().add(merId, userName, phone, address, lines);
        JSONObject info = new JSONObject();
        try {
            info.put("ORDER_ID", order.orderId);
            info.put("AMOUNT", String.valueOf(order.amount()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return Reply.ok(info);
    }
}
