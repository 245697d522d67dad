/*
 * Backs a calendar pager with one month per page. Each page inflates a day grid, labels itself
 * with its year and month, and starts a MonthLoadTask. That task works out the month's leading
 * blank cells and its length, then streams one CalendarDay per day into the grid as tasks are
 * counted. loadTasks and pageViews, keyed by page position, track running loads and live pages.
 * destroyItem cancels a page's load and forgets its view, and hideTip and highlightTip act only on
 * pages still held.
 */
package com.nortator.shuidilist.activity.calendar;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.nortator.base.adapter.BaseListAdapter;
import com.nortator.base.adapter.BasePagerAdapter;
import com.nortator.base.callback.ItemChildClickListener;
import com.nortator.shuidilist.ApiConfig;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CalendarPagerAdapter extends BasePagerAdapter {

    /**
     * Running loads by page position; an entry is dropped when its task finishes or its page is
     * destroyed.
     */
    @SuppressWarnings("NullableProblems")
    private SparseArray<MonthLoadTask> loadTasks = new SparseArray<>();
    /**
     * Live page roots by position, kept so the tip label of an instantiated page can be shown or
     * hidden later.
     */
    @SuppressWarnings("NullableProblems")
    private SparseArray<View> pageViews = new SparseArray<>();
    private ItemChildClickListener<CalendarDay> dayClickListener;

    private int todayPosition;

    CalendarPagerAdapter(Context context, int todayPosition) {
        super(context);
        this.todayPosition = todayPosition;
    }

    void setDayClickListener(ItemChildClickListener<CalendarDay> dayClickListener) {
        this.dayClickListener = dayClickListener;
    }

    void hideTip(int position) {
        View view = pageViews.get(position);
        View tip = view != null ? view.findViewById(R.id.adapter_tip) : null;

        if (tip != null) tip.setVisibility(View.GONE);
    }

    /**
     * Selects the tip of the given page and shows its two immediate neighbours' tips unselected;
     * positions with no live page are skipped.
     */
    void highlightTip(int position) {
        View view = pageViews.get(position);

        if (view != null) {
            View tip = view.findViewById(R.id.adapter_tip);
            tip.setVisibility(View.VISIBLE);
            tip.setSelected(true);
        }

        View lastView = pageViews.get(position - 1);

        if (lastView != null) {
            View tip = lastView.findViewById(R.id.adapter_tip);
            tip.setVisibility(View.VISIBLE);
            tip.setSelected(false);
        }

        View nextView = pageViews.get(position + 1);

        if (nextView != null) {
            View tip = nextView.findViewById(R.id.adapter_tip);
            tip.setVisibility(View.VISIBLE);
            tip.setSelected(false);
        }
    }

    int getTodayPosition() {
        return todayPosition;
    }

    @Override
    public View createPageView(LayoutInflater inflater, ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.adapter_calendar_view_page, container, false);

        DayGridAdapter gridDayAdapter = new DayGridAdapter(getContext());
        gridDayAdapter.setClickListener(dayClickListener);

        GridView grid = view.findViewById(R.id.adapter_content);
        grid.setAdapter(gridDayAdapter);

        // The anonymous subclass gives the task access to loadTasks so it can remove itself when
        // done.
        MonthLoadTask loadTask = new MonthLoadTask(gridDayAdapter, position) {
            @Override
            protected void onPostExecute(Object o) {
                // The argument is the monthPosition returned by computeDays, so the entry removed
                // is this page's own.
                removeLoadTask((Integer) o);
            }

            protected void removeLoadTask(Integer position) {
                if (loadTasks != null && position != null) {
                    loadTasks.remove(position);
                }
            }
        };

        // 设置当前位置视图的标签;
        TextView tip = view.findViewById(R.id.adapter_tip);
        // The label must be read here, before execute, because the background loop moves this same
        // Calendar day by day into the following month.
        Calendar calendar = loadTask.getMonthCalendar();

        StringBuilder builder = new StringBuilder();
        builder.append(calendar.get(Calendar.YEAR)).append(".");

        // Months are 0-based, so MONTH 2 becomes 3 and is padded to "03" after the year and dot.
        if (calendar.get(Calendar.MONTH) + 1 < 10) {
            builder.append("0");
        }

        builder.append(calendar.get(Calendar.MONTH) + 1);

        if (todayPosition == position) {
            builder.append("\n");
            builder.append(getContext().getString(R.string.calendar_view_month_current));
        }

        tip.setText(builder.toString());

        loadTasks.put(position, loadTask);
        pageViews.put(position, view);

        // AsyncTask runs onPreExecute on this thread first, so the grid's size is set before this
        // method returns the page.
        loadTask.execute(new Void[0]);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // A cancelled AsyncTask does not call onPostExecute, so the map entry is removed here
        // instead.
        pageViews.remove(position);
        MonthLoadTask loadTask = loadTasks.get(position);

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTasks.remove(position);
        }
    }

    @Override
    public int getCount() {
        // Fixed at 1200 pages, one month each, which spans 100 years from the month that
        // epochCalendar gives.
        return 1200;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager rebuild every page on notifyDataSetChanged instead of
        // keeping the existing ones.
        return POSITION_NONE;
    }

    /**
     * Caches a day cell's views; only linearView is clickable, and its tag carries the CalendarDay
     * for that cell.
     */
    private static class DayViewHolder {

        TextView titleView;
        View linearView, topView, centerView, bottomView;

        DayViewHolder(View view, View.OnClickListener listener) {
            titleView = view.findViewById(R.id.adapter_title);
            bottomView = view.findViewById(R.id.adapter_bottom);
            centerView = view.findViewById(R.id.adapter_center);
            topView = view.findViewById(R.id.adapter_top);
            linearView = view.findViewById(R.id.adapter_linear);

            linearView.setOnClickListener(listener);
        }
    }

    /**
     * 获取指定月份的天数；
     */
    private static class MonthLoadTask extends AsyncTask {

        /**
         * daysInMonth is filled by onPreExecute and bounds the background loop; monthPosition is
         * returned so onPostExecute knows which page finished.
         */
        private int daysInMonth, monthPosition;
        private Calendar monthCalendar;
        private DayGridAdapter adapter;

        MonthLoadTask(DayGridAdapter adapter, int monthPosition) {
            // 需要知道当前单元的年月；
            this.adapter = adapter;
            this.monthPosition = monthPosition;
            this.monthCalendar = ApiConfig.epochCalendar();

            // 根据position设置区间（position 从0开始）
            monthCalendar.add(Calendar.MONTH, monthPosition);
        }

        public Calendar getMonthCalendar() {
            return monthCalendar;
        }

        /**
         * Called on the UI thread from onProgressUpdate; each publishProgress call carries exactly
         * one day.
         */
        protected void addDay(CalendarDay... data) {
            // 只有一条记录需要更新视图；
            adapter.addItem(data[0]);
        }

        @Override
        protected void onPreExecute() {
            // 判断当前月份初始星期偏移量，并根据闰年规则得到当前月份天数；
            int startWeekDay = monthCalendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;

            // Example, with the calendar on day 1 of a 30-day month that starts on a Wednesday:
            // startWeekDay is 4 - 1 = 3. Adding a month and subtracting a day lands on day 30, so
            // daysInMonth is 30, and adding 1 - 30 = -29 days returns to day 1.
            monthCalendar.add(Calendar.MONTH, 1);
            monthCalendar.add(Calendar.DAY_OF_MONTH, -1);
            daysInMonth = monthCalendar.get(Calendar.DAY_OF_MONTH);
            monthCalendar.add(Calendar.DAY_OF_MONTH, 1 - daysInMonth);

            // In that example the grid is reset to 3 blanks plus 30 days, and its items are
            // emptied before any day is published.
            adapter.setDayRange(startWeekDay, daysInMonth);
        }

        protected Integer computeDays(Void... params) {
            // 逐天扫描任务列表，标记任务所在时间段；
            for (int i = 0; i < daysInMonth; i++) {
                // Runs on a worker thread; monthCalendar moves forward one day per step, so each
                // CalendarDay gets the calendar's time for its own date.
                CalendarDay day = new CalendarDay(monthCalendar.getTimeInMillis());
                markTaskPeriods((int) (monthCalendar.getTimeInMillis() / 1000L), day);
                publishProgress(new CalendarDay[]{day});
                monthCalendar.add(Calendar.DATE, 1);
            }

            return monthPosition;
        }

        /**
         * 统计任务时间段；
         */
        private void markTaskPeriods(int dayStartSeconds, CalendarDay day) {
            Calendar calendar = Calendar.getInstance(Locale.getDefault());

            // 统计任务数量；
            List<MainTask> tasks = TaskRepository.getInstance().getDayTasks(dayStartSeconds);

            // The break below stops the scan once all three flags are set; the task count still
            // comes from the full list size.
            for (MainTask task : tasks) {
                // 减少一定的时间扫描，达到极限的就不需要后续的扫描；
                if (day.isMorning() && day.isAfternoon() && day.isEvening()) break;

                // 默认上中下午都是false;
                calendar.setTimeInMillis(task.getExpire() * 1000L);

                // 需要对任务的具体时间进行分析；
                if (calendar.get(Calendar.HOUR_OF_DAY) < 12) {

                    if (!day.isMorning())
                        day.setMorning(true);

                } else if (calendar.get(Calendar.HOUR_OF_DAY) < 18) {

                    // Reached for hours 12 to 17; a task due at 13:30 has hour 13 and marks the
                    // afternoon.
                    if (!day.isAfternoon())
                        day.setAfternoon(true);

                } else {
                    // Hours 18 to 23 mark the evening.
                    if (!day.isEvening())
                        day.setEvening(true);
                }
            }

            // 设置任务数量；
            day.setTaskCount(tasks.size());
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return computeDays((Void[]) params);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            addDay((CalendarDay[]) values);
        }
    }

    private static class DayGridAdapter extends BaseListAdapter<CalendarDay> {

        /**
         * leadingBlank cells come before day 1 and dayCount is the month's length; setDayRange
         * sets both, and they fix getCount even while days are still arriving.
         */
        private int leadingBlank = 0, dayCount = 0;
        private int currentYear, currentDay;
        private ItemChildClickListener<CalendarDay> clickListener;

        DayGridAdapter(Context context) {
            super(context);
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            currentYear = calendar.get(Calendar.YEAR);
            // Today's year and day of year are captured once, when the adapter is created, and
            // compared with each day in bindView.
            currentDay = calendar.get(Calendar.DAY_OF_YEAR);
        }

        void setClickListener(ItemChildClickListener<CalendarDay> clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public View createItemView(LayoutInflater inflater, ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.adapter_calendar_grid_day, container, false);
            DayViewHolder viewHolder = new DayViewHolder(view, clickListener);
            view.setTag(viewHolder);
            return view;
        }

        @Override
        public void bindView(View view, int position) {

            DayViewHolder viewHolder = (DayViewHolder) view.getTag();
            viewHolder.titleView.setVisibility(View.VISIBLE);
            // The cell number is the position minus the blanks plus one; with 3 blanks, position 3
            // shows 1.
            viewHolder.titleView.setText(String.valueOf((position - leadingBlank) + 1));

            // Blank cells before day 1, and cells whose CalendarDay has not been added yet, are
            // hidden, so the grid fills in as the load publishes days.
            if (position < leadingBlank || position - leadingBlank >= getItems().size()) {
                // 需要隐藏先导天数和末端天数；
                viewHolder.titleView.setVisibility(View.INVISIBLE);
                viewHolder.bottomView.setVisibility(View.INVISIBLE);
                viewHolder.centerView.setVisibility(View.INVISIBLE);
                viewHolder.topView.setVisibility(View.INVISIBLE);

                viewHolder.linearView.setTag(null);

            } else {
                // 需要区分任务信息；
                CalendarDay day = getItem(position - leadingBlank);
                viewHolder.linearView.setTag(day);

                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                calendar.setTimeInMillis(day.getTimeMillis());

                // 需要判断当前视图逻辑是否合法；
                boolean valid = false;

                // A day is enabled when its year is later than today's, or when it is in this year
                // and its day of year is today's or later. With today as day 100, day 99 is
                // disabled, and day 100 is enabled and selected.
                if (calendar.get(Calendar.YEAR) > currentYear
                        || (calendar.get(Calendar.YEAR) == currentYear
                        && calendar.get(Calendar.DAY_OF_YEAR) >= currentDay)) {
                    // 当前日期或当前日期之后的日期可用；
                    valid = true;
                }

                viewHolder.titleView.setSelected(calendar.get(Calendar.YEAR) == currentYear
                        && calendar.get(Calendar.DAY_OF_YEAR) == currentDay);

                // 是否可用；
                viewHolder.titleView.setEnabled(valid);

                // The three period markers show only for days with tasks. Each is selected when a
                // task falls in its period, and is disabled along with the title for past days.
                if (day.getTaskCount() > 0) {

                    viewHolder.topView.setVisibility(View.VISIBLE);
                    viewHolder.topView.setSelected(day.isMorning());
                    viewHolder.topView.setEnabled(valid);

                    viewHolder.centerView.setVisibility(View.VISIBLE);
                    viewHolder.centerView.setSelected(day.isAfternoon());
                    viewHolder.centerView.setEnabled(valid);

                    viewHolder.bottomView.setVisibility(View.VISIBLE);
                    viewHolder.bottomView.setSelected(day.isEvening());
                    viewHolder.bottomView.setEnabled(valid);
                } else {
                    viewHolder.bottomView.setVisibility(View.INVISIBLE);
                    viewHolder.centerView.setVisibility(View.INVISIBLE);
                    viewHolder.topView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public int getCount() {
            return leadingBlank + dayCount;
        }

        void setDayRange(int blank, int dayCount) {
            this.leadingBlank = blank;
            this.dayCount = dayCount;
            // Emptying the items makes every day cell blank until the new month's days are added
            // again.
            getItems().clear();
            notifyDataSetChanged();
        }

    }

}
