/*
 * Holds the cart as the server returns it: purchasable lines grouped per seller in cartlist, and
 * lines that can no longer be bought in invalidlist. Most methods walk the groups in cartlist and
 * their products to answer questions about selection or to sum prices, rounding the sums through
 * AppUtils.roundPrice. toOrder and getValidCart turn the selected products into an order request
 * or a reduced cart, and both return null when nothing is selected. invalidlist is read only by
 * findProduct, hasInvalidProducts and getInvalidProducts.
 */
package com.pririto.custom.cart;

import com.google.gson.Gson;
import com.pririto.custom.bean.BaseBean;
import com.pririto.custom.model.Seller;
import com.pririto.custom.order.RequestCartToOrder;
import com.pririto.custom.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class CartModel implements BaseBean {
    /**
     * One group per seller; Gson fills it from the JSON key of the same name.
     */
    private final List<CartProductAssemble> cartlist = new ArrayList();
    private final List<CartProduct> invalidlist = new ArrayList<>();

    public static CartModel fromJson(String json) {
        return new Gson().fromJson(json, CartModel.class);
    }

    /**
     * 转换到订单请求
     */
    public RequestCartToOrder toOrder(String accountId) {
        boolean include = false;
        RequestCartToOrder result = new RequestCartToOrder(accountId);
        String cartids = "";
        for (CartProductAssemble assemble : cartlist) {
            RequestCartToOrder.CartsBean cartsBean = new RequestCartToOrder.CartsBean();
            cartsBean.setSellerid(assemble.getSeller().getId());

            cartsBean.setTotalprice(assemble.getTotalprice());
            cartsBean.setPostprice(assemble.getPostprice());
            cartsBean.setProdprice(assemble.getProdprice());
            cartsBean.setDesc(assemble.getDesc());

            boolean have = false;
            for (CartProduct product : assemble.getProducts()) {
                if (product.isSelected()) {
                    cartids += product.getCartid() + ",";
                    include = true;
                    have = true;
                }
            }

            if (!have) {
                //没有任何选中的商品
                continue;
            }

            result.getCarts().add(cartsBean);
        }
        if (include) {
            if (result.getCarts().isEmpty()) {
                return null;
            } else {
                // Drops the comma the loop leaves after the last id, so "3,4," becomes "3,4".
                cartids = cartids.endsWith(",") ? cartids.substring(0, cartids.length() - 1) : cartids;
                result.setCartids(cartids);
                return result;
            }
        } else {
            return null;
        }
    }

    /**
     * Builds a new model holding only selected products in their original seller groups. The
     * product objects are shared with this model, not copied, and computePrice updates their price
     * on the way. Each group's totalprice is set to its product sum without postage; postage stays
     * in postprice. Example: selected lines of 2 x 10.5 and 1 x 3 in one group give 21 + 3 = 24 as
     * both prodprice and totalprice. Groups with no selection are left out, and the result is null
     * when none remain.
     */
    public CartModel getValidCart() {
        CartModel cartModel = new CartModel();
        for (CartProductAssemble assemble : cartlist) {
            CartProductAssemble assemble1 = new CartProductAssemble();
            double prodprice = 0;
            for (CartProduct product : assemble.getProducts()) {
                if (product.isSelected()) {
                    product.computePrice();
                    assemble1.getProducts().add(product);
                    prodprice += product.getPrice();
                }
            }

            if (assemble1.getProducts().isEmpty()) {
                continue;
            }

            prodprice = AppUtils.roundPrice(prodprice);
            assemble1.setSeller(assemble.getSeller());
            assemble1.setProdprice(prodprice);
            assemble1.setPostprice(assemble.getPostprice());
            assemble1.setDesc(assemble.getDesc());
            assemble1.setTotalprice(prodprice);
            cartModel.getAssemblies().add(assemble1);
        }

        if (cartModel.getAssemblies().isEmpty()) {
            return null;
        }
        return cartModel;
    }

    public List<Long> getSelectedProductIds() {
        final List<Long> list = new ArrayList<>();
        for (CartProductAssemble assemble : cartlist) {
            for (CartProduct product : assemble.getProducts()) {
                if (product.isSelected()) {
                    list.add(product.getCartid());
                }
            }
        }
        return list;
    }

    /**
     * Adds the postage of every group, whether or not anything in it is selected.
     */
    public double getTotalShipping() {
        double sum = 0;
        for (CartProductAssemble assemble : cartlist) {
            sum += assemble.getPostprice();
        }
        return AppUtils.roundPrice(sum);
    }

    /**
     * calculateTotal returns a group's selected product sum and also rewrites that group's
     * prodprice and totalprice, so this getter changes state. Postage counts for every group;
     * example: group one with 24 selected and postage 5, group two with nothing selected and
     * postage 8, gives 24 + 5 + 0 + 8 = 37.
     */
    public double getTotalPrice() {
        double sum = 0;
        for (CartProductAssemble assemble : cartlist) {
            //合计
            sum += assemble.calculateTotal() + assemble.getPostprice();
        }
        return AppUtils.roundPrice(sum);
    }

    /**
     * Same side effect on each group as getTotalPrice, but postage is left out.
     */
    public double getTotalProductPrice() {
        double totalprice = 0;
        for (CartProductAssemble assemble : cartlist) {
            //合计
            totalprice += assemble.calculateTotal();
        }
        return AppUtils.roundPrice(totalprice);
    }

    public List<CartProductAssemble> getAssemblies() {
        return cartlist;
    }

    /**
     * Counts units by each line's number, in cartlist only; invalid products are not counted.
     */
    public int getTotalQuantity() {
        int count = 0;
        for (CartProductAssemble assemble : cartlist) {
            count += assemble.getTotalNumber();
        }
        return count;
    }

    public List<CartProduct> getInvalidProducts() {
        return invalidlist;
    }

    /**
     * Searches valid groups before invalid products; the first match wins if an id occurs in both.
     */
    public CartProduct findProduct(long cartid) {
        for (CartProductAssemble assemble : cartlist) {
            for (CartProduct product : assemble.getProducts()) {
                if (cartid == product.getCartid()) {
                    return product;
                }
            }
        }

        for (CartProduct product : invalidlist) {
            if (cartid == product.getCartid()) {
                return product;
            }
        }

        return null;
    }

    /**
     * Groups without a seller are skipped; null when no seller has this id.
     */
    public Seller findSeller(int sellerId) {
        for (CartProductAssemble assemble : cartlist) {
            if (assemble.getSeller() == null) {
                continue;
            }
            if (sellerId == assemble.getSeller().getId()) {
                return assemble.getSeller();
            }
        }
        return null;
    }

    public boolean hasInvalidProducts() {
        return !invalidlist.isEmpty();
    }

    /**
     * 是否可以支付, 至少有一个有效, 其余全部已选择
     */
    public boolean isCheckoutReady() {
        boolean include = false;
        for (CartProductAssemble assemble : cartlist) {
            for (CartProduct product : assemble.getProducts()) {
                if (product.isReady()) {
                    if (!product.isSelected()) {
                        return false;
                    }
                    include = true;
                }
            }
        }
        return include;
    }

    /**
     * 是否有已选择的商品
     */
    public boolean hasSelectedProduct() {
        for (CartProductAssemble assemble : cartlist) {
            for (CartProduct product : assemble.getProducts()) {
                if (product.isSelected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 计算各价格
     */
    public void refreshPrices() {
        for (CartProductAssemble assemble : cartlist) {
            assemble.calculateTotal();
        }
    }

    /**
     * 只选中指定的产品
     */
    public void selectProducts(List<Long> productids) {
        for (CartProductAssemble assemble : cartlist) {
            for (CartProduct product : assemble.getProducts()) {
                if (productids == null) {
                    product.setSelected(false);
                    continue;
                }
                if (productids.contains(product.getCartid())) {
                    product.setSelected(true);
                } else {
                    product.setSelected(false);
                }
            }
        }
    }
}
