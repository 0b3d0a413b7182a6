/*
 * 云端后台替身（stand-in，不是真正的服务器）的订单与保证金部分：测试和本地启动用。
 * 状态放在 StubServer.orders / StubServer.deposits，调用都在 StubServer 的锁内。
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/** 订单流转（抢单/切换当前/计入/强制完成/取消/发货/部分交货/收货）与保证金流水 */
final class Orders {
    private static final String BUYER = "采购方", MAKER = "加工方";

    private final StubServer s;
    private int depositSeq;

    Orders(StubServer s) { this.s = s; }

    /** 载入种子订单，补齐缺省字段；已被抢过的订单补记双方缴纳的保证金 */
    void load(JSONArray seed) throws Exception {
        for (int i = 0; i < seed.length(); i++) {
            JSONObject o = seed.getJSONObject(i);
            if (!o.has("amount")) o.put("amount", JSONObject.NULL);
            for (String k : new String[]{"forceRequest", "forceRejected", "forceDone", "shippedWeight"})
                if (!o.has(k)) o.put(k, 0);
            if (!o.has("deliveryStatus")) o.put("deliveryStatus", "");
            if (!o.has("designated")) o.put("designated", "");
            s.orders.add(o);
            String st = o.optString("status");
            if (!"可抢单".equals(st) && !"已取消".equals(st)) { pay(o, BUYER); pay(o, MAKER); }
        }
    }

    JSONObject find(String no) {
        for (JSONObject o : s.orders) if (o.optString("orderNo").equals(no)) return o;
        return null;
    }

    JSONObject need(String no) {
        JSONObject o = find(no);
        if (o == null) throw new StubServer.Refused("订单不存在：" + no);
        return o;
    }

    /** POST /orders/{op}，回答为变更后的订单 */
    JSONObject post(String op, JSONObject b) throws Exception {
        JSONObject o = need(b.optString("orderNo", ""));
        String st = o.optString("status");
        switch (op) {
            case "grab":
                if (!"可抢单".equals(st)) throw refuse("该订单已被抢或不可抢（当前状态：" + st + "）");
                o.put("status", "待开始").put("designated", s.company());
                pay(o, BUYER); pay(o, MAKER);
                return o;
            case "switchCurrent":
                if (!"待开始".equals(st)) throw refuse("只有待开始的订单可设为当前（当前状态：" + st + "）");
                for (JSONObject x : s.orders) if ("进行中".equals(x.optString("status"))) x.put("status", "待开始");
                o.put("status", "进行中");
                return o;
            case "orderAdd": {
                if (!"进行中".equals(st)) throw refuse("订单不在进行中（当前状态：" + st + "），无法计入");
                double w = b.optDouble("weight", 0);
                if (!(w > 0)) throw refuse("计入重量须大于 0");
                double done = StubServer.round2(o.optDouble("done", 0) + w);
                o.put("done", done);
                if (done >= o.optDouble("target", 0)) {
                    o.put("status", "已完成").put("amount", StubServer.round2(done * o.optDouble("price", 0)));
                }
                return o;
            }
            case "requestForce":
                if (!"进行中".equals(st)) throw refuse("只有进行中的订单可申请强制完成（当前状态：" + st + "）");
                o.put("forceRequest", 1);
                return o;
            case "cancel": {
                if ("已完成".equals(st) || "已取消".equals(st)) throw refuse("订单" + st + "，不能取消");
                String fault = b.optString("faultRole", "");
                o.put("status", "已取消").put("faultRole", fault);
                // 责任方已缴的保证金记为没收
                for (JSONObject d : s.deposits)
                    if (isOf(d, o) && fault.equals(d.optString("role")) && "缴纳".equals(d.optString("action"))
                            && "已缴".equals(d.optString("status")))
                        d.put("status", "已没收");
                return o;
            }
            case "deliver": {
                if (!"已完成".equals(st)) throw refuse("只有已完成的订单可发货（当前状态：" + st + "）");
                if ("已收货".equals(o.optString("deliveryStatus"))) throw refuse("订单已确认收货，不能再发货");
                double done = o.optDouble("done", 0), shipped = o.optDouble("shippedWeight", 0);
                double left = StubServer.round2(done - shipped), w = b.optDouble("weight", 0);
                if (!(w > 0) || w > left + 0.001) throw refuse("发货重量须在 0～" + left + "kg 之间");
                shipped = StubServer.round2(shipped + w);
                o.put("shippedWeight", shipped).put("deliveryStatus", shipped < done - 0.001 ? "部分交货" : "已发货");
                list(o, "deliveries").put(new JSONObject().put("weight", StubServer.round2(w))
                        .put("driver", b.optString("driver", "")).put("ts", StubServer.now()));
                return o;
            }
            case "confirmPartial":
                if (!"部分交货".equals(o.optString("deliveryStatus")))
                    throw refuse("只有部分交货的订单可确认部分交货");
                list(o, "receipts").put(new JSONObject().put("weight", o.optDouble("shippedWeight", 0))
                        .put("actor", b.optString("actor", "")).put("ts", StubServer.now()));
                return o;
            case "confirmReceipt": {
                if (!"已完成".equals(st)) throw refuse("只有已完成的订单可确认收货（当前状态：" + st + "）");
                if ("已收货".equals(o.optString("deliveryStatus"))) throw refuse("该订单已确认收货");
                o.put("deliveryStatus", "已收货");
                for (String role : new String[]{BUYER, MAKER}) log(o, role, "退还", "待结算");
                return o;
            }
            default:
                throw new StubServer.Refused(404, "接口不存在：/orders/" + op);
        }
    }

    /** GET /deposits/logs?orderId=：该订单的保证金流水 */
    JSONArray logs(String orderId) {
        JSONArray a = new JSONArray();
        for (JSONObject d : s.deposits) if (orderId.equals(d.optString("orderId"))) a.put(d);
        return a;
    }

    /** POST /deposits/settle {orderId}：该订单待结算的全部改为已退还，双方已缴的保证金随之记为已退还 */
    JSONObject settle(JSONObject b) throws Exception {
        String oid = b.optString("orderId", "");
        JSONObject o = need(oid);
        int n = 0;
        for (JSONObject d : s.deposits)
            if (isOf(d, o) && "待结算".equals(d.optString("status"))) {
                d.put("status", "已退还");
                n++;
            }
        if (n > 0)
            for (JSONObject d : s.deposits)
                if (isOf(d, o) && "已缴".equals(d.optString("status"))) d.put("status", "已退还");
        return new JSONObject().put("orderId", oid).put("settled", n);
    }

    private void pay(JSONObject o, String role) throws Exception { log(o, role, "缴纳", "已缴"); }

    /** 记一笔保证金：金额 = target × price × depositRate（缺省 0.20） */
    private void log(JSONObject o, String role, String action, String status) throws Exception {
        double amount = StubServer.round2(o.optDouble("target", 0) * o.optDouble("price", 0) * o.optDouble("depositRate", 0.20));
        s.deposits.add(new JSONObject().put("id", ++depositSeq).put("orderId", o.optString("orderNo"))
                .put("role", role).put("amount", amount).put("action", action).put("status", status)
                .put("ts", StubServer.now()));
    }

    private static boolean isOf(JSONObject d, JSONObject o) { return o.optString("orderNo").equals(d.optString("orderId")); }

    private static JSONArray list(JSONObject o, String key) throws Exception {
        JSONArray a = o.optJSONArray(key);
        if (a == null) { a = new JSONArray(); o.put(key, a); }
        return a;
    }

    private static StubServer.Refused refuse(String msg) { return new StubServer.Refused(msg); }
}
