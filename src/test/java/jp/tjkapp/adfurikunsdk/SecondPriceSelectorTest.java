package jp.tjkapp.adfurikunsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecondPriceSelectorTest {

    private final SecondPriceSelector selector = SecondPriceSelector.create(AdfurikunLogger.getInstance(RuntimeEnvironment.getApplication()));

    private BidCollector bid(String adnKey, double price) {
        BidResponse response = new BidResponse();
        response.adnKey = adnKey;
        response.sample = new SampleFactory().createSample(price);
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
        assertEquals(81, winner.getSample().getResult(), 0.0001);
    }

    @Test
    public void aCloseSecondBidIsThePrice() {
        BidCollector winner = bid("7000", 100);
        bid("7001", 99.5);
        assertSame(winner, selector.calculate());
        assertEquals(99.5, winner.getSample().getResult(), 0.0001);
    }

    @Test
    public void aSoleBidPaysNinetyPerCent() {
        BidCollector sole = bid("7003", 100);
        assertSame(sole, selector.calculate());
        assertEquals(90, sole.getSample().getResult(), 0.0001);
    }

    @Test
    public void withoutBidsThereIsNoSample() {
        assertNull(selector.calculate().getSample());
    }
}
