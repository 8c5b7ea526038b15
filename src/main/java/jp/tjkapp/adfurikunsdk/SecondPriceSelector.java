/*
 * Picks the winning bid from the collectors the mediator adds during a round. calculate returns an
 * EmptyBidCollector when nothing was added, and the single collector when there is one. Otherwise
 * it sorts the non-null prices and returns the bidder owning the first. That price is either
 * updated directly or given the runner-up through propagate.
 */
package jp.tjkapp.adfurikunsdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * RTBの結果からセカンドプライスを計算する
 */
class SecondPriceSelector implements BidSelector {
    /**
     * Filled by add from the mediator's synchronized onBidResult; prices collects the Price
     * objects seen by calculate.
     */
    private List<BidCollector> results = new ArrayList<>();
    private List<PriceFactory.Price> prices = new ArrayList<>();
    private AdfurikunLogger logger;

    private SecondPriceSelector(AdfurikunLogger logger) {
        this.logger = logger;
    }

    public static SecondPriceSelector create(AdfurikunLogger logger) {
        return new SecondPriceSelector(logger);
    }

    @Override
    public BidCollector calculate() {
        logger.logVerbose(Constants.TAG, "--calculate start--");

        // max first price の取り出し
        if (results.size() < 1) {
            return new EmptyBidCollector();
        } else if (results.size() == 1) {
            // 1社のみの場合はそのまま渡す
            final BidCollector result = results.get(0);
            if (result.getPrice() != null) {
                result.getPrice().update();
            }
            return result;
        }

        logger.logVerbose(Constants.TAG, "--calculate multi start --");
        final List<PriceFactory.Price> priceList = new ArrayList<>();
        final List<BidCollector> bidders = new ArrayList<>();
        int i = 0;
        for (BidCollector entry : results) {

            final PriceFactory.Price price = entry.getPrice();

            if (price == null) {
                continue;
            }

            // Collectors without a price are skipped, and priceList and bidders grow together, so
            // priceList[i] always belongs to bidders[i].
            prices.add(price);
            priceList.add(price);
            bidders.add(entry);
            i++;
            logger.logVerbose(Constants.TAG, "--calculate cnt:" + String.valueOf(i) + ", responce price:" + price.getValue() + "--");
        }

        // 値段でソートして比較対象をセットアップ
        Collections.sort(prices);

        // The sort uses Price's compareTo; the first element is taken as the winner and the second
        // as the runner-up.
        if (prices.isEmpty()) {
            return new EmptyBidCollector();
        }
        final PriceFactory.Price max = prices.get(0);
        final PriceFactory.Price sec = prices.size() > 1 ? prices.get(1) : null;

        logger.logVerbose(Constants.TAG, "--- first price result ---");
        logger.logVerbose(Constants.TAG, "---" + max.toString() + "---");

        logger.logVerbose(Constants.TAG, "--- first price result ---");
        logger.logVerbose(Constants.TAG, "---" + sec + "---");

        // セカンドプライス選択
        // NOTE: セカンドプライスが0以下の場合はファーストプライスを採用
        if (sec == null || sec.getValue() <= 0) {
            // With one priced bid, or a runner-up of 0 or less (e.g. prices 120 and 0), the
            // winner's price goes through update instead of propagate.
            max.update();
        } else {
            sec.propagate(max);
        }

        // indexOf finds the winner by equals in priceList, which was filled in the same order as
        // bidders, so the returned collector is the one owning max.
        final int secPriceIndex = priceList.indexOf(max);
        final BidCollector calculateResult = bidders.get(secPriceIndex);
        priceList.clear();

        logger.logVerbose(Constants.TAG, "--- second price adnetwork key:" + calculateResult.getAdnKey() + "---");
        logger.logVerbose(Constants.TAG, "--- second price result price:" + calculateResult.getPrice().getResult() + "---");
        return calculateResult;
    }

    @Override
    public void add(BidCollector collector) {
        results.add(collector);
        Log.d(Constants.TAG, "RTBResult attach ADN:" + collector.getAdnKey() + ", EC:" + collector.getError().getCode());
    }
}
