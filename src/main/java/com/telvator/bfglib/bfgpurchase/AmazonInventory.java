package com.telvator.bfglib.bfgpurchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encapsulates an Amazon Store inventory: the purchases known for the
 * current user, keyed by sku.
 * 
 * ONLY BFG INTERNAL DEVELOPERS are responsible for instantiation of these objects in the 
 * course of purchasing module development.
 */
public class AmazonInventory extends Inventory {
	
	/**
	 * One purchase per sku: adding a second purchase with the same sku replaces the first.
	 */
	private Map<String, AmazonPurchase> mPurchaseMap = new HashMap<String, AmazonPurchase>();

	/**
	 * Accessor for a specific Amazon purchase object.
	 * @param sku The sku to look up a purchase for.
	 * @return The valid purchase object. If null is passed in, 
	 * 			or it's not in our local inventory, null will be returned.
	 */
	@Override
	public AmazonPurchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
	
	/**
	 * Test for the existence of a purchase with the given sku.
	 * @param sku The sku to look up a purchase for.
	 * @return Whether the purchase exists in our inventory or not.
	 * 			False will be returned if null is passed in.
	 */
	@Override
	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}
	
	/**
	 * Add a purchase to our inventory.
	 * ONLY BFG INTERNAL DEVELOPERS are responsible for the calling of 
	 * this method in the course of purchasing module development.
	 * @param p
	 * 			AmazonPurchase object to add to our inventory
	 */
	public void addPurchase(AmazonPurchase p) {
		// The sku is the key, so a purchase with a null sku is stored under the null key.
		mPurchaseMap.put(p.getSku(), p);
	}
	
	/**
	 * Gives you all purchase objects in this inventory.
	 * @return List of all AmazonPurchase objects.
	 */
	@Override
	public List<Purchase> getAllPurchases() {
		// The returned list is a new copy; changing it does not change the inventory.
		return new ArrayList<Purchase>(mPurchaseMap.values());		
	}
	
	/**
	 * ONLY BFG INTERNAL DEVELOPERS are responsible for the calling of 
	 * this method in the course of purchasing module development.
	 * @param sku SKU of the AmazonPurchase object you'd like to remove.
	 */
	@Override
	public void erasePurchase(String sku) {
		if (mPurchaseMap.containsKey(sku)) {
			mPurchaseMap.remove(sku);
		}
	}

	@Override
	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	@Override
	public List<String> getAllOwnedSkus(String itemType) {
		
		List<String> result = new ArrayList<String>();
		
		for (AmazonPurchase p : mPurchaseMap.values()) {
			// A purchase with a null item type throws here.
			if (p.getItemType().equals(itemType)) {
				result.add(p.getSku());
			}
		}
		
		return result;
	}
}
