/*
 * Shows a month grid of days in a Monday-first layout, marks today and, for each day of the shown
 * month, the counts of calls, meetings and tasks read from the activities content provider. The
 * fragment keeps a 1-based month and year. The previous and next arrows step them and replace the
 * GridCellAdapter, which builds all its cell strings and event counts once in its init. getView
 * turns each cell string into a date and colors it. For days with activities, it makes the row
 * open ActivityListFragment for that date. While resumed, the fragment puts the action bar into
 * list navigation, whose items switch to the other activity screens, and onPause restores standard
 * mode.
 */
package lt.cyvania.mobilesalesman.fragments

import android.annotation.SuppressLint
import android.app.ActionBar
import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.FragmentNavigationInterface
import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

/**
 * Holds the shown month in month, year and _calendar; onClick changes them and
 * setGridCellAdapterToDate rebuilds the grid and the heading from them.
 */
class CalendarFragment : BaseFragment(), FragmentNavigationInterface, View.OnClickListener, ActionBar.OnNavigationListener {
	companion object {
		/**
		 * Heading pattern for DateFormat.format: full month name, a comma and the four-digit year;
		 * capitalize then upper-cases its first character.
		 */
		protected val dateTemplate: String = "MMMM, yyyy"
	}

	protected var currentMonth: TextView? = null
	protected var prevMonth: ImageView? = null
	protected var nextMonth: ImageView? = null
	protected var calendarView: GridView? = null
	protected var adapter: GridCellAdapter? = null
	protected var _calendar: Calendar? = null
	/**
	 * 1-based month (1 to 12), unlike Calendar.MONTH and the month inside the adapter's cell
	 * strings, which are both 0-based.
	 */
	protected var month: Int = 0
	protected var year: Int = 0

	protected val dateFormatter = DateFormat()

	protected var todayDate: String? = null

	/**
	 * Assigned in onResume and read in onPause.
	 */
	private var mActionBar: ActionBar? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		super.onCreateView(inflater, container, savedInstanceState)

		val view = inflater.inflate(R.layout.fragment_calendar, container, false)

		this.todayDate = TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT)
		this._calendar = Calendar.getInstance(Locale.getDefault())
		// Calendar.MONTH is 0-based, so 1 is added to match the field's 1-based range.
		this.month = _calendar!!.get(Calendar.MONTH) + 1
		this.year = _calendar!!.get(Calendar.YEAR)

		this.prevMonth = view.findViewById(R.id.prevMonth) as ImageView
		this.prevMonth!!.setOnClickListener(this)
		this.currentMonth = view.findViewById(R.id.currentMonth) as TextView
		this.currentMonth!!.text = capitalize(DateFormat.format(dateTemplate, _calendar!!.time).toString())
		this.nextMonth = view.findViewById(R.id.nextMonth) as ImageView
		this.nextMonth!!.setOnClickListener(this)
		this.calendarView = view.findViewById(R.id.calendar) as GridView

		// The adapter's constructor already builds the cells and queries this month's activities,
		// so it is complete before being attached to the grid.
		this.adapter = GridCellAdapter(activity.baseContext, month, year);
		this.adapter!!.notifyDataSetChanged()
		this.calendarView!!.adapter = adapter

		return view
	}

	/**
	 * Always reports the selection as handled; positions other than 0 and 1 change nothing.
	 */
	override fun onNavigationItemSelected(itemPosition: Int, itemId: Long): Boolean {
		// Position 2 is this calendar, so selecting it does nothing.
		when (itemPosition) {
			0 -> {
				val fragment = ActivityListFragment()
				navigationInterface!!.switchContent(fragment as Fragment)
			}

			1 -> {
				val fragment = ActivitiesHistoryFragment()
				navigationInterface!!.switchContent(fragment as Fragment)
			}
		}
		return true
	}

	override fun onStart() {
		super.onStart()
	}

	override fun onPause() {
		super.onPause()

		// Relies on onResume having set mActionBar. This puts the action bar back to the title and
		// standard mode it had before, unless the next activity screen, resumed first, set its own.
		val next = fragmentManager.findFragmentById(id)
		// Standard mode is restored unless the fragment now in this container is a different,
		// already resumed OnNavigationListener, which has installed its own list navigation.
		if (next === this || next !is ActionBar.OnNavigationListener || !next.isResumed) {
			this.mActionBar!!.navigationMode = ActionBar.NAVIGATION_MODE_STANDARD
			this.mActionBar!!.setDisplayShowTitleEnabled(true)
		}
	}

	override fun onResume() {
		super.onResume()

		this.mActionBar = activity.actionBar
		// List navigation is replaced on every resume. Item 2 is selected because it stands for
		// this calendar.
		this.mActionBar!!.navigationMode = ActionBar.NAVIGATION_MODE_LIST

		val nav_adapter : ArrayAdapter<String> = ArrayAdapter<String>(activity, R.layout.ab_nav_item, R.id.item_label, resources.getStringArray(R.array.nav_list_activities))
		this.mActionBar!!.setListNavigationCallbacks(nav_adapter, this)
		this.mActionBar!!.setSelectedNavigationItem(2)
		this.mActionBar!!.setDisplayShowTitleEnabled(false)
	}

	override fun goBack() {
		navigationInterface!!.toPreviousFragment()
	}

	override fun goForward() {
		navigationInterface!!.toNextFragment()
	}

	override fun moveUp() {
		navigationInterface!!.toTopFragment()
	}

	private fun capitalize(string: String): String {
		// Upper-cases only the first character and keeps the rest; an empty string would throw at
		// string[0], and the heading pattern always yields text.
		return string[0].toUpperCase() + string.substring(1)
	}

	/**
	 * The adapter fills its cells only in init, so a new one is built for every month change.
	 * _calendar takes the 0-based month and day 1, and is used here only for the heading.
	 */
	private fun setGridCellAdapterToDate(month: Int, year: Int) {
		adapter = GridCellAdapter(activity.applicationContext, month, year)
		_calendar!!.set(year, month - 1, 1)
		currentMonth!!.text = capitalize(DateFormat.format(dateTemplate, _calendar!!.time).toString())
		adapter!!.notifyDataSetChanged()
		this.calendarView!!.adapter = adapter
	}

	override fun onClick(v: View) {
		// Stepping back from month 1 wraps to month 12 of the previous year; any other month just
		// decreases by 1.
		if (v == prevMonth) {
			if (this.month <= 1) {
				this.month = 12
				this.year -= 1
			} else {
				this.month -= 1
			}
			setGridCellAdapterToDate(this.month, this.year)
		}

		if (v == nextMonth) {
			// Stepping forward from month 12 wraps to month 1 of the next year; any other month
			// just increases by 1.
			if (this.month > 11) {
				this.month = 1
				this.year += 1
			} else {
				this.month += 1
			}
			setGridCellAdapterToDate(this.month, this.year)
		}
	}

	/**
	 * Builds one string per grid cell in list, in display order, plus the activity counts for one
	 * month; both are fixed once init ends, so a month change needs a new adapter.
	 */
	inner class GridCellAdapter(private val _context: Context, month: Int, year: Int) : BaseAdapter() {
		private val weekdays = arrayOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
		private val months = arrayOf("01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12")
		/**
		 * Non-leap month lengths indexed by 0-based month; printMonth adds the leap day to
		 * February itself.
		 */
		private val daysOfMonth = intArrayOf(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)

		private val dateFormatter = SimpleDateFormat("yyyy-MM-dd")

		private var daysInMonth: Int = 0
		private var currentDayOfMonth: Int = 0
		private var currentWeekDay: Int = 0
		private var gridcell: TextView? = null
		private var num_events_per_day: TextView? = null
		private var divider: View? = null

		/**
		 * Shared by every clickable row; it reads the cell date from the row tag that getView
		 * sets, so one listener serves all days.
		 */
		private val mOnDayClickListener = object : View.OnClickListener {
			override fun onClick(view: View) {
				val fragment = ActivityListFragment()
				val args = Bundle()
				args.putString(Globals.KEY_ACTIVITIES_DATE, view.tag as String)
				AppLog.e("Show activities: " + view.tag as String)
				fragment.arguments = args
				val navigationInterface = this@CalendarFragment.navigationInterface!!
				navigationInterface.switchContent(fragment as Fragment)
			}
		}

		/**
		 * Cell strings "year-month-day-COLOR" with a 0-based month, where GREY marks days of the
		 * neighbouring months; printMonth pads it so its size is always a multiple of 7.
		 */
		private val list: MutableList<String> = ArrayList<String>()

		/**
		 * Keyed by the day of month as two digits, e.g. "05", since getView looks days up that way
		 * and the query keeps only one month.
		 */
		private val eventsPerMonthMap: HashMap<String, DayEvents>

		/**
		 * Makes the first leading grey cell the right day of the previous month rather than one
		 * day early.
		 */
		private val DAY_OFFSET = 1

		/**
		 * Both month and year are the constructor's 1-based arguments; printMonth converts to
		 * 0-based itself, while findNumberOfEventsPerMonth uses the 1-based month in its query.
		 */
		init {
			val calendar = Calendar.getInstance()
			setCurrentDayOfMonth(calendar.get(Calendar.DAY_OF_MONTH))
			setCurrentWeekDay(calendar.get(Calendar.DAY_OF_WEEK))
			printMonth(month, year) // Build the day cells
			eventsPerMonthMap = findNumberOfEventsPerMonth(year, month)
		}

		private fun getMonthAsString(i: Int): String {
			return months[i]
		}

		/**
		 * Both lookups take a 0-based month and throw for an index outside 0 to 11.
		 */
		private fun getNumberOfDaysOfMonth(i: Int): Int {
			return daysOfMonth[i]
		}

		override fun getItem(position: Int): String {
			return list.get(position)
		}

		override fun getItemId(position: Int): Long {
			return position.toLong()
		}

		override fun getCount(): Int {
			return list.size
		}

		/**
		 * Fills list for 1-based month mm of year yy: grey days of the previous month back to the
		 * week start, every day of mm, then grey days of the next month to complete the last week.
		 */
		private fun printMonth(mm: Int, yy: Int) {
			// The number of days to leave blank at the start of this month.
			var trailingSpaces = 0
			var daysInPrevMonth = 0
			var prevMonth = 0
			var prevYear = 0
			var nextMonth = 0
			var nextYear = 0

			val currentMonth = mm - 1
			daysInMonth = getNumberOfDaysOfMonth(currentMonth)

			// Gregorian Calendar: The value of MONTH is 0-based. e.g., 0 for January.
			// Day 0 is the last day of the previous month.
			val cal = GregorianCalendar(yy, currentMonth, 0)

			// Works out the neighbouring months and their years; only December and January cross a
			// year.
			if (currentMonth == 11) {
				prevMonth = currentMonth - 1
				daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth)
				nextMonth = 0
				prevYear = yy
				nextYear = yy + 1
			} else if (currentMonth == 0) {
				prevMonth = 11
				prevYear = yy - 1
				nextYear = yy
				daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth)
				nextMonth = 1
			} else {
				prevMonth = currentMonth - 1
				nextMonth = currentMonth + 1
				nextYear = yy
				prevYear = yy
				daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth)
			}

			// The previous month is February only when mm is March, so a leap prevYear gives it 29
			// days for the leading cells.
			if (prevMonth == 1 && cal.isLeapYear(prevYear)) {
				++daysInPrevMonth
			}

			// Find out which day of the week is a beginning of the month
			var currentWeekDay = cal.get(Calendar.DAY_OF_WEEK) - 1
			// DAY_OF_WEEK minus 1 runs from 0 for Sunday to 6 for Saturday. Because cal is the
			// last day of the previous month, this is the count of grid days before the 1st in a
			// Monday-first week: if the 1st is a Wednesday, cal is a Tuesday, DAY_OF_WEEK is 3, so
			// 2 grey cells fill Monday and Tuesday.
			trailingSpaces = currentWeekDay

			// February (0-based 1) of a leap year; cal is then January 31 of the same year.
			if (cal.isLeapYear(cal.get(Calendar.YEAR)) && currentMonth == 1) {
				++daysInMonth
			}

			// Leading blank positions
			for (i in 0..trailingSpaces - 1) {
				// Leading cells count up to the last day of the previous month: with 30 days and 2
				// spaces they are 29 and 30.
				list.add(prevYear.toString() + "-" + prevMonth.toString() + "-" + ((daysInPrevMonth - trailingSpaces + DAY_OFFSET) + i).toString() + "-GREY")
			}


			// Days of month
			// Populating All Days
			for (i in 1..daysInMonth) {
				// currentMonth is stored 0-based; getView adds 1 when it builds the date.
				list.add(yy.toString() + "-" + currentMonth.toString() + "-" + i.toString() + "-WHITE")
			}

			// Following blanks, up to the end of the last week
			val followingSpaces = (7 - list.size % 7) % 7
			// In followingSpaces the outer % 7 gives 0 when the cells already fill whole weeks: 35
			// cells add none, 33 cells add 2.
			var i = 1
			while (i <= followingSpaces) {
				list.add(nextYear.toString() + "-" + nextMonth.toString() + "-" + i.toString() + "-GREY")
				i = i + 1
			}
		}

		/**
		 * Counts this month's activities by day and type. The 1-based month is padded to two
		 * digits so the selection compares START_DATE's year-month, e.g. month 3 gives "-03". Rows
		 * with IS_DELETED equal to 1 are left out.
		 */
		private fun findNumberOfEventsPerMonth(year: Int, month: Int): HashMap<String, DayEvents> {
			val map = HashMap<String, DayEvents>()
			val cr = _context.contentResolver
			val c = cr.query(MSMActivity.CONTENT_URI,
					arrayOf("*"),
					"strftime('%Y-%m', DATETIME(" + MSMActivity.Columns.START_DATE + ")) = " +
							"'" + year.toString() + "-" + String.format("%02d", month) + "'" + " AND " +
							MSMActivity.Columns.IS_DELETED + "!=1",
					null,
					null)
			// An empty result skips the loop and yields an empty map; the cursor is closed either
			// way.
			if (c!!.moveToFirst()) {
				do {
					val activity = MSMActivity.newInstance(c)
					var tmp: DayEvents
					// Activities on the same day accumulate on one DayEvents instance.
					if (map.containsKey(activity!!.day)) {
						tmp = map[activity!!.day]!!
					} else {
						tmp = DayEvents()
					}

					// Types match without regard to case; an activity of any other type still
					// stores an entry for its day, with no count raised.
					if (activity.activityType!!.equals(MSMActivity.Types.CALL, true)) {
						tmp.updateCalls()
					} else if (activity.activityType!!.equals(MSMActivity.Types.MEETING, true)) {
						tmp.updateMeetings()
					} else if (activity.activityType!!.equals(MSMActivity.Types.TASK, true)) {
						tmp.updateTasks()
					}

					map.put(activity.day ?: "", tmp)
				} while (c.moveToNext())
			}
			c.close()

			return map
		}

		/**
		 * Reuses convertView when given, then styles the cell from its list string: WHITE cells
		 * show the event counts and today's highlight, GREY cells hide the count view.
		 */
		@SuppressLint("StringFormatMatches")
		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			var row = convertView
			if (row == null) {
				val inflater = _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
				row = inflater.inflate(R.layout.calendar_item_view, parent, false)
			}

			gridcell = row!!.findViewById(R.id.calendar_day_gridcell) as TextView
			num_events_per_day = row!!.findViewById(R.id.num_events_per_day) as TextView
			// A recycled row may still carry the listener of another day, so it is cleared.
			// setOnClickListener marks a view clickable even with null, hence the clickable flag
			// is reset after it.
			row.setOnClickListener(null)
			row.isClickable = false

			// Cell entries are "year-month-day-COLOR" with a 0-based month
			val day_color = list.get(position).split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
			// Turns the 0-based month into a padded date: month 0 and day 5 become "-01-05".
			val xDate = day_color[0] + "-" + String.format("%02d", day_color[1].toInt() + 1) + "-" + String.format("%02d", day_color[2].toInt())

			gridcell!!.setText(day_color[2])
			if (day_color[3] == "WHITE") {
				num_events_per_day!!.visibility = View.VISIBLE
				// Today is the cell whose date string equals TimeHelper's current date in
				// DATE_FORMAT_SHORT.
				if (xDate == TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT)) {
					gridcell!!.setBackgroundColor(resources.getColor(R.color.activity_orange))
					num_events_per_day!!.setBackgroundColor(resources.getColor(R.color.activity_orange_alpha))
				} else {
					gridcell!!.setBackgroundColor(resources.getColor(R.color.calendar_current_month_day))
					num_events_per_day!!.setBackgroundColor(resources.getColor(R.color.calendar_current_month_day_alpha))
				}
				// Only WHITE cells look up counts, so grey days of neighbouring months never show
				// events that share their day number.
				if (eventsPerMonthMap.containsKey(String.format("%02d", day_color[2].toInt()))) {
					val event = eventsPerMonthMap.get(String.format("%02d", day_color[2].toInt()))

					var text : String = ""

					// Each type with a count adds its own line; a null count means no activity of
					// that type that day.
					if (event!!.calls != null) text += "\n" + resources.getString(R.string.ui_calendar_calls, event.calls!!)
					if (event.meetings != null) text += "\n" + resources.getString(R.string.ui_calendar_meetings, event.meetings!!)
					if (event.tasks != null) text += "\n" + resources.getString(R.string.ui_calendar_tasks, event.tasks!!)

					text = AppString.removeAtBeginning(text, 1)

					num_events_per_day!!.text = text

					// Only days with an entry in the map become clickable.
					row.setOnClickListener(mOnDayClickListener)
				} else {
					num_events_per_day!!.text = null
				}
			} else if (day_color[3] == "GREY") {
				// Grey cells hide the count view and drop any text left from a recycled row.
				gridcell!!.setBackgroundColor(resources.getColor(R.color.calendar_month_day))
				num_events_per_day!!.visibility = View.GONE
				num_events_per_day!!.setBackgroundColor(resources.getColor(R.color.calendar_month_day_alpha))
				num_events_per_day!!.text = null
			}

			// Every cell, grey ones included, gets its yyyy-MM-dd date as tag, which
			// mOnDayClickListener passes on under KEY_ACTIVITIES_DATE.
			row!!.setTag(xDate)

			return row
		}

		private fun setCurrentDayOfMonth(currentDayOfMonth: Int) {
			this.currentDayOfMonth = currentDayOfMonth
		}

		fun setCurrentWeekDay(currentWeekDay: Int) {
			this.currentWeekDay = currentWeekDay
		}
	}

	/**
	 * Per-day tallies filled by findNumberOfEventsPerMonth; each count stays null until its first
	 * increment, which getView uses to leave that line out.
	 */
	inner class DayEvents {
		var calls : Int? = null
			protected set
		var meetings: Int? = null
			protected set
		var tasks: Int? = null
			protected set

		/**
		 * Starts the count at 1 on the first call and adds 1 on each later one; updateMeetings and
		 * updateTasks do the same for their types.
		 */
		fun updateCalls() {
			if (this.calls != null) {
				this.calls = this.calls!! + 1
			} else {
				this.calls = 1
			}
		}

		fun updateMeetings() {
			if (this.meetings != null) {
				this.meetings = this.meetings!! + 1
			} else {
				this.meetings = 1
			}
		}

		fun updateTasks() {
			if (this.tasks != null) {
				this.tasks = this.tasks!! + 1
			} else {
				this.tasks = 1
			}
		}
	}
}
