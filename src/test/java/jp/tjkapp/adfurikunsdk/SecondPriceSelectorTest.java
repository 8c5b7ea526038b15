/*
 * Checks how SecondPriceSelector prices the winning bid and checks the IAB category checks of
 * three bid requesters. Each test adds bids to a selector and calls calculate once. It then
 * expects the highest priced bid to come back with its price rewritten. The expected price is the
 * next priced bid plus one, or the next bid itself when that would pass the winner, or 90% for a
 * sole bid. Bids with a null price are left out of the ranking.
 */
package jp.tjkapp.adfurikunsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SecondPriceSelectorTest {

    /**
     * JUnit makes a new test object for each test method, so each test starts with an empty
     * selector and no bids carry over.
     */
    private final SecondPriceSelector selector = SecondPriceSelector.create(AdfurikunLogger.getInstance(RuntimeEnvironment.getApplication()));

    private BidCollector bid(String adnKey, double price) {
        return bid(selector, adnKey, new PriceFactory().createPrice(price));
    }

    /**
     * Static so a test can also fill selectors other than the field. A null price stands for a
     * failed bid, and the collector is returned so the test can compare it by identity with what
     * calculate returns.
     */
    private static BidCollector bid(SecondPriceSelector selector, String adnKey, PriceFactory.Price price) {
        BidResponse response = new BidResponse();
        response.adnKey = adnKey;
        response.price = price;
        BidCollector collector = new RtbResultData();
        collector.setResponse(response);
        selector.add(collector);
        return collector;
    }

    @Test
    public void theHighestBidWinsAtTheSecondPricePlusOne() {
        bid("7000", 80);
        BidCollector winner = bid("7001", 100);
        bid("7002", 50);
        assertSame(winner, selector.calculate());
        // The second-highest bid is 80, so the winner pays 80 + 1 = 81.
        assertEquals(81, winner.getPrice().getResult(), 0.0001);
    }

    @Test
    public void aCloseSecondBidIsThePrice() {
        BidCollector winner = bid("7000", 100);
        bid("7001", 99.5);
        assertSame(winner, selector.calculate());
        // Here 99.5 + 1 = 100.5 would pass the winning 100, so the expected price is the second
        // bid itself, 99.5.
        assertEquals(99.5, winner.getPrice().getResult(), 0.0001);
    }

    @Test
    public void aSoleBidPaysNinetyPerCent() {
        BidCollector sole = bid("7003", 100);
        assertSame(sole, selector.calculate());
        // With no second bid to go by, the price is 100 × 0.9 = 90.
        assertEquals(90, sole.getPrice().getResult(), 0.0001);
    }

    @Test
    public void withoutBidsThereIsNoPrice() {
        // With no bids, calculate still returns a collector, whose price is null.
        assertNull(selector.calculate().getPrice());
    }

    @Test
    public void aFailedBidWithoutAPriceNeverWins() {
        bid(selector, "7000", null);
        BidCollector winner = bid("7001", 100);
        bid("7002", 50);
        assertSame(winner, selector.calculate());
        // The bid without a price is skipped, so 50 is the runner-up and the price is 50 + 1 = 51.
        assertEquals(51, winner.getPrice().getResult(), 0.0001);

        SecondPriceSelector oneBid = SecondPriceSelector.create(AdfurikunLogger.getInstance(RuntimeEnvironment.getApplication()));
        bid(oneBid, "7000", null);
        BidCollector sole = bid(oneBid, "7001", new PriceFactory().createPrice(100));
        assertSame(sole, oneBid.calculate());
        // A failed bid does not count as a second bid, so the only priced bid pays 90% of 100.
        assertEquals(90, sole.getPrice().getResult(), 0.0001);

        SecondPriceSelector noBid = SecondPriceSelector.create(AdfurikunLogger.getInstance(RuntimeEnvironment.getApplication()));
        BidCollector failed = bid(noBid, "7000", null);
        // A lone failed bid is still returned by calculate, and it keeps its null price.
        assertSame(failed, noBid.calculate());
        assertNull(failed.getPrice());
    }

    @Test
    public void aBlockedCategoryMayNameAnIabSubcategory() {
        // Each row pairs an object with the name of its check method, which is called by
        // reflection with one String argument.
        Object[][] checks = {{new AdfurikunRtbAdn(), "isValidIabCategory"}, {new DynalystBidRequester(), "isIabCategory"}, {new BypassBidRequester(), "isIabCategory"}};
        for (Object[] check : checks) {
            // Both a top-level code and a code with a dash and a subcategory number must pass.
            for (String category : new String[] {"IAB12", "IAB1-2"}) {
                assertTrue(category, ReflectionHelpers.<Boolean>callInstanceMethod(check[0], (String) check[1], ClassParameter.from(String.class, category)));
            }
            // These must fail: a bare prefix, a dash with nothing after it, and a code that does
            // not start with IAB.
            for (String category : new String[] {"IAB", "IAB1-", "SO1"}) {
                assertFalse(category, ReflectionHelpers.<Boolean>callInstanceMethod(check[0], (String) check[1], ClassParameter.from(String.class, category)));
            }
        }
    }
}
