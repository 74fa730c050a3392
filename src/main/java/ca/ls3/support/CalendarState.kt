package ca.ls3.support

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

class CalendarState(private val app: AppState) {
  // --- calendars ----------------------------------------------------------------------------

  // My calendars.
  var mine by mutableStateOf<List<CalCalendar>>(emptyList())
    private set
  // Calendars other people have shared, by owner.
  var shared by mutableStateOf<List<SharedOwner>>(emptyList())
    private set
  // Grants made from this account.
  var sharedByMe by mutableStateOf<List<CalShare>>(emptyList())
    private set

  var events by mutableStateOf<List<CalEvent>>(emptyList())
    private set

  // Events from the calendars people have shared with you.
  var sharedEvents by mutableStateOf<List<CalEvent>>(emptyList())
    private set

  var loadedFrom by mutableStateOf("")
    private set
  var loadedTo by mutableStateOf("")
    private set

  var error by mutableStateOf<String?>(null)

  var sharedTab by mutableStateOf(false)

  // The saved view, if it is still a known one.
  var view by mutableStateOf(
    Platform.readText("cal-view.txt")?.trim()?.takeIf { it in CAL_VIEWS } ?: "agenda"
  )
    private set

  fun pickView(v: String) {
    // An unknown view is dropped without changing or saving anything, so the file only ever
    // receives a known view.
    if (v in CAL_VIEWS) {
      view = v
      Platform.writeText("cal-view.txt", v)
    }
  }

  var anchor by mutableStateOf("")

  var monthPick by mutableStateOf("")

  var todayTaps by mutableStateOf(0)

  var open by mutableStateOf<CalEvent?>(null)

  var editing by mutableStateOf<Pair<EventDraft, CalEvent>?>(null)

  /**
   * A plain field, not Compose state: assigning it does not trigger recomposition.
   */
  var form: EditorForm? = null

  var settings by mutableStateOf(false)

  var connections by mutableStateOf<List<CalConnection>>(emptyList())
    private set

  var syncWarnings by mutableStateOf<List<CalConnection>>(emptyList())
    private set

  var relinkAsk by mutableStateOf<String?>(null)

  private val syncLater = HashMap<Int, Long>()
  private val syncNotified = HashSet<String>()
  private val syncSeen = HashMap<Int, Long>()

  var linking by mutableStateOf<String?>(null)
    private set
  var linkUntil: Long = 0L
    private set
  private var linkBefore: Map<Int, String> = emptyMap()
  private var linkAuto = false

  var myList by mutableStateOf(LazyListState())
    private set

  var sharedList by mutableStateOf(LazyListState())
    private set

  private var hiddenState by mutableStateOf(loadHidden())

  private val lock = Mutex()

  private var forUser: String = ""

  /**
   * Also plain, so a composable reading it will not see later changes.
   */
  var gen: Int = 0

  // The running reminder loop, if any.
  private var reminderJob: Job? = null
  private var lastReminderLoad = 0L
  private var reminderLoadedFor = ""
  private var reminderFails = 0
  private var reminderNextTry = 0L
  private var firedCache: List<String>? = null

  var remindersOn by mutableStateOf(true)

  var alarms by mutableStateOf<List<CalEvent>>(emptyList())
    private set

  var alarmLead by mutableStateOf(10)
    private set

  var alarmSound by mutableStateOf(true)
    private set

  private var answers: Map<String, AlarmAnswer>? = null
  private val pending = HashMap<String, AlarmAnswer>()
  private val since = HashMap<String, Long>()

  // Saved alarm settings, one key=value per line.
  init {
    Platform.readText("cal-remind.txt")?.lines()?.forEach { l ->
      val (k, v) = l.split('=', limit = 2).let { it[0].trim() to it.getOrElse(1) { "" }.trim() }
      // A lead that is not a number or not in ALARM_LEADS is ignored, and the default of 10 stays.
      if (k == "lead") v.toIntOrNull()?.takeIf { it in ALARM_LEADS }?.let { alarmLead = it }
      // Sound stays on unless the saved value is exactly "off", so an empty or unknown value turns
      // it on.
      if (k == "sound") alarmSound = v != "off"
    }
  }

  private var lastRing = 0L
  private var lastPull = 0L
  private var lastPush = 0L

  private var test: CalEvent? = null

  // The saved time zone, "" when none was chosen.
  var zone by mutableStateOf(
    (Platform.readText("cal-tz.txt")?.trim() ?: "").also { CalendarDates.chosen = it }
  )
    private set

  var zonePicker by mutableStateOf(false)

  private val tones = HashMap<Int, ShortArray>()
}
