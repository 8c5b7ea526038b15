/*
 * Builds bid prices and derives each price's result from a value and a limit: update caps a price
 * by its own limit, while propagate uses one price's value as the limit of another. Prices sort
 * with the larger value first, and result stays 0 until update or propagate runs.
 */
package jp.tjkapp.adfurikunsdk;

import java.lang.reflect.Field;

class PriceFactory {

    /**
     * 上限を持たない価格を生成する。
     */
    public Price createPrice(double value) {
        // Limit 0 makes update return 90% of the value, so 200 gives 180.
        return new Price(value, 0.0);
    }

    protected class Price implements Comparable {

        private double value;
        private double limit;
        private double result;

        @Override
        public int compareTo(Object other) {
            // other must be a Price, or the cast throws ClassCastException.
            return compareValues((Price) other);
        }

        /**
         * 初期化
         */
        public Price(double value, double limit) {
            this.value = value;
            this.limit = limit;
            this.result = 0;
        }

        /**
         * 数値を返す。
         */
        public double getValue() {
            return value;
        }

        /**
         * 結果を返す。
         */
        public double getResult() {
            return result;
        }

        /**
         * 自身の数値と上限から結果を計算する。
         */
        public void update() {

            // With value 100 and limit 50, the limit is valid and 100 - 50 > 1, so result is 51.
            result = clampStep(value, limit, true);

        }

        /**
         * 自身の数値を上限として、渡されたサンプルの結果を計算する。
         */
        public void propagate(Price price) {

            // A limit above the value is kept here. With the other's value at 100, a value of 120
            // on this price gives 120, 80 gives 81, and 99.5 gives 99.5.
            price.result = clampStep(price.value, value, false);

        }

        /**
         * 数値の大きい方が先になるように比較する（等しい場合は1）。
         */
        public int compareValues(Price price) {

            // Never 0, so two equal values each compare as 1 against the other.
            return value > price.getValue() ? -1 : 1;

        }
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("Class: " + getClass().getCanonicalName() + "\n");
            sb.append("Settings:\n");
            // Lists the fields declared on Price itself with their values; a String array field
            // also gets its elements listed.
            Field[] fields = this.getClass().getDeclaredFields();
            for (Field field : fields) {
                try {
                    field.setAccessible(true);
                    sb.append(field.getName() + " = " + field.get(this) + "\n");
                    if (field.get(this).getClass().getName().equals("[Ljava.lang.String;")) {
                        sb.append("data:" + "[");
                        for (String str : (String[])field.get(this)) {
                            sb.append(str + ",");
                        }
                        sb.append("]\n");
                    }

                } catch (IllegalAccessException e) {
                    sb.append(field.getName() + " = access denied\n");
                }
            }
            return sb.toString();
        }


        /**
         * perform が true で上限が無効（0以下または数値超え）なら数値の9割を返す。
         * それ以外は上限を1だけ数値に近づけた値（差が1以下なら上限そのもの）を返す。
         */
        private double clampStep(double value, double limit, boolean perform) {

            if (perform) {
                if (limit <= 0 || limit > value) {
                    return value * 0.9;
                }
            }

            if (value - limit > 1) {
                return limit + 1;
            } else {
                return limit;
            }

        }

    }

}
