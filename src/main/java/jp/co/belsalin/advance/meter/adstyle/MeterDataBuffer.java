/*
 * Holds the latest meter readings and display settings in public fields, and smooths incoming
 * values. The load methods copy rows of incoming arrays into two-slot fields, where index % 2
 * picks which of two parallel sets is updated, so a negative index throws. The smoothing methods
 * keep their histories in static arrays that every instance shares, again split into two rows
 * chosen by index % 2.
 */
package jp.co.belsalin.advance.meter.adstyle;

import android.content.Context;

public class MeterDataBuffer {
    // バッファ
    public int rpm;
    public int turbo;
    public int waterTemp;
    public int fuelPressure;
    public int throttle;

    public int mode;
    public int offset;
    public int limit;
    public int scale;

    /**
     * Each two-element field is written only in the slot chosen by the load method's index,
     * leaving the other slot as it was.
     */
    public int[] primary0 = { 0, 0 };
    public int[] primary1 = { 0, 0 };
    public int[] primary2 = { 0, 0 };
    public int[] primary3 = { 0, 0 };
    public int[] primary4 = { 0, 0 };
    public int[] primary5 = { 0, 0 };
    public int[] primary6 = { 0, 0 };
    public int[] primary7 = { 0, 0 };
    public int[] primary8 = { 0, 0 };
    public int[] primary9 = { 0, 0 };
    public int[] primary10 = { 0, 0 };
    public int[] primaryIndex = { 0, 0 };

    public int[] secondary0 = { 0, 0 };
    public int[] secondary1 = { 0, 0 };
    public int[] secondary2 = { 0, 0 };
    public int[] secondary3 = { 0, 0 };
    public int[] secondary4 = { 0, 0 };
    public int[] secondary5 = { 0, 0 };
    public int[] secondary6 = { 0, 0 };
    public int[] secondary7 = { 0, 0 };
    public int[] secondary8 = { 0, 0 };
    public int[] secondary9 = { 0, 0 };
    public int[] secondary10 = { 0, 0 };

    public int[] third0 = { 0, 0 };
    public int[] third1 = { 0, 0 };
    public int[] third2 = { 0, 0 };
    public int[] third3 = { 0, 0 };
    public int[] third4 = { 0, 0 };
    public int[] third5 = { 0, 0 };
    public int[] third6 = { 0, 0 };
    public int[] third7 = { 0, 0 };
    public int[] third8 = { 0, 0 };
    public int[] third9 = { 0, 0 };
    public int[] third10 = { 0, 0 };

    public int[] fourth0 = { 0, 0 };
    public int[] fourth1 = { 0, 0 };
    public int[] fourth2 = { 0, 0 };
    public int[] fourth3 = { 0, 0 };
    public int[] fourth4 = { 0, 0 };
    public int[] fourth5 = { 0, 0 };
    public int[] fourth6 = { 0, 0 };
    public int[] fourth7 = { 0, 0 };
    public int[] fourth8 = { 0, 0 };
    public int[] fourth9 = { 0, 0 };
    public int[] fourth10 = { 0, 0 };
    public int[] fourth11 = { 0, 0 };

    /**
     * averages[row] is the last result of smoothedValue and decides whether its next call seeds
     * the history; the history arrays limit num to 4 for smoothedValue and 8 for the moving
     * averages.
     */
    private static int[] averages = { 0, 0 };
    private static int[][] shortHistory = { { 0, 0, 0, 0 }, { 0, 0, 0, 0} };
    private static int[][] longHistoryAlt = { { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0} };
    private static int[][] longHistory = { { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0} };



    // コンストラクタ(初期化処理)
    public MeterDataBuffer(Context context) {
    }

    // 移動平均を求める
    public int movingAverage(int value, int num, int index){
        //インデックスから行数を求める
        int row = index % 2;
        // Shifts the first num entries one place toward the end, dropping the oldest; entries
        // beyond num keep older values and are ignored. num must be from 1 to 8, because 0 divides
        // by zero and larger values index past the array.
        for (int i = 0; i < num - 1; i++) longHistory[row][num - 1 - i] = longHistory[row][num - 2 - i];
        longHistory[row][0] = value;
        int sum = 0;
        for (int i = 0; i<num; i++) {
            sum += longHistory[row][i];
        }
        // Integer division truncates. Example with num 4: history 10, 20, 30, 40 and value 50
        // become 50, 10, 20, 30, sum 110, result 27. Zeros in the starting history pull the first
        // results down.
        return sum / num;
    }

    // 表示設定の変更
    public void setDisplayParams(int mode, int offset, int limit, int scale, boolean background){
        this.mode = mode;
        this.offset = offset;
        this.limit = limit;
        this.scale = scale;
    }

    // メーター値をロードする
    public void loadMeterValues(int[] data){
        this.rpm = data[0];
        this.turbo = data[1];
        // Reads indices 0, 1, 3, 4 and 5, so data needs at least six entries.
        this.waterTemp = data[3];
        this.fuelPressure = data[4];
        this.throttle = data[5];
    }

    // 第三行成分のロード
    public void loadThirdRow(int[][] data, int index) {
        int row = index % 2;
        third0[row] = data[row][0];
        third1[row] = data[row][1];
        third2[row] = data[row][2];
        third3[row] = data[row][3];
        third4[row] = data[row][4];
        third5[row] = data[row][5];
        third6[row] = data[row][6];
        third7[row] = data[row][7];
        third8[row] = data[row][8];
        third9[row] = data[row][9];
        third10[row] = data[row][10];
    }

    // 主成分・副成分をロードする
    public void loadSeries(int[][] primary, int primaryIndex, int[][] secondary, int secondaryIndex) {
        // The row for both primary and secondary comes from secondaryIndex; primaryIndex is only
        // stored, and each source row needs at least 11 entries.
        int row = secondaryIndex % 2;
        this.primary0[row] = primary[row][0];
        this.primary1[row] = primary[row][1];
        this.primary2[row] = primary[row][2];
        this.primary3[row] = primary[row][3];
        this.primary4[row] = primary[row][4];
        this.primary5[row] = primary[row][5];
        this.primary6[row] = primary[row][6];
        this.primary7[row] = primary[row][7];
        this.primary8[row] = primary[row][8];
        this.primary9[row] = primary[row][9];
        this.primary10[row] = primary[row][10];

        this.secondary0[row] = secondary[row][0];
        this.secondary1[row] = secondary[row][1];
        this.secondary2[row] = secondary[row][2];
        this.secondary3[row] = secondary[row][3];
        this.secondary4[row] = secondary[row][4];
        this.secondary5[row] = secondary[row][5];
        this.secondary6[row] = secondary[row][6];
        this.secondary7[row] = secondary[row][7];
        this.secondary8[row] = secondary[row][8];
        this.secondary9[row] = secondary[row][9];
        this.secondary10[row] = secondary[row][10];
        this.primaryIndex[row] = primaryIndex;
    }

    //デジタル系指針の平滑化を行う
    public int smoothedValue(int value, int num, int ind){
        // インデックスから行数を求める
        int row = ind % 2;
        int maxDiff;
        // A zero value clears the history and sets averages[row] to 0, so the next nonzero value
        // seeds every entry.
        if (value != 0) {
            // Seeding fills num entries with the value, so with num 4 the first result equals the
            // value.
            if (averages[row] == 0) { //初期値
                for (int i = 0; i < num; i++) shortHistory[row][i] = value;
            } else {
                // maxDiff is the drop from the newest stored sample, or 0 when the value rises or
                // stays the same.
                maxDiff = value < shortHistory[row][0] ? shortHistory[row][0] - value : 0;
                // Below 1000, a drop of 50 or more resets the whole history to the new value, so
                // large falls show at once; smaller drops and all values of 1000 or more are
                // shifted in. Example: history of 100 in each entry and value 90 gives 90, 100,
                // 100, 100; value 40 gives 40 in every entry.
                if (value < 1000)  {
                    if (maxDiff < 50) { //不連続を除外
                        // The shift always moves four entries, whatever num is.
                        shortHistory[row][3] = shortHistory[row][2];
                        shortHistory[row][2] = shortHistory[row][1];
                        shortHistory[row][1] = shortHistory[row][0];
                        shortHistory[row][0] = value;
                    } else {
                        for (int i = 0; i < num; i++) shortHistory[row][i] = value;
                    }
                } else {
                    shortHistory[row][3] = shortHistory[row][2];
                    shortHistory[row][2] = shortHistory[row][1];
                    shortHistory[row][1] = shortHistory[row][0];
                    shortHistory[row][0] = value;
                }
            }
        } else { // 0クリア
            for (int i = 0; i < num; i++) shortHistory[row][i] = 0;
        }
        int sum = 0;
        for (int i = 0; i < num; i++) {
            sum += shortHistory[row][i];
        }
        // Divides by 4 with rounding to nearest: 390 + 2 = 392, shifted right twice, gives 98. The
        // divisor stays 4 whatever num is.
        averages[row] = (sum + 2) >> 2;
        return averages[row];
    }

    // 第四行成分のロード
    public void loadFourthRow(int[][] data, int index) {
        int row = index % 2;
        fourth0[row] = data[row][0];
        fourth1[row] = data[row][1];
        fourth2[row] = data[row][2];
        fourth3[row] = data[row][3];
        fourth4[row] = data[row][4];
        fourth5[row] = data[row][5];
        fourth6[row] = data[row][6];
        fourth7[row] = data[row][7];
        fourth8[row] = data[row][8];
        fourth9[row] = data[row][9];
        fourth10[row] = data[row][10];
        fourth11[row] = data[row][11];
    }

    // 移動平均を求める（別系統）
    public int movingAverageAlt(int value, int num, int index){
        //インデックスから行数を求める
        int row = index % 2;
        // Uses the same shift and average as movingAverage but on longHistoryAlt, so the two
        // series do not mix.
        for (int i = 0; i < num - 1; i++) longHistoryAlt[row][num - 1 - i] = longHistoryAlt[row][num - 2 - i];
        longHistoryAlt[row][0] = value;
        int sum = 0;
        for (int i = 0; i<num; i++) {
            sum += longHistoryAlt[row][i];
        }
        return sum / num;
    }
}
