/*
 * Shows a map of one or several customers' locations together with the device's own position, and
 * can draw a route from the device to a single customer. onCreate reads the fragment arguments to
 * choose single or many-customer mode and loads the matching CustomersView rows into customers.
 * setUpMap runs from onViewCreated and on every onResume: it registers for location updates,
 * checks Google Play Services and places one marker per customer that has coordinates. Each
 * location callback replaces the user pin and its accuracy circle. The route menu item chains
 * DownloadTask, which fetches directions JSON, into ParserTask, which draws a polyline; both
 * report back through showProgress.
 */
package lt.cyvania.mobilesalesman.fragments

import android.annotation.SuppressLint
import android.app.ActionBar
import android.content.Context
import android.content.Intent
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.FragmentNavigationInterface
import lt.cyvania.mobilesalesman.data.models.CustomersView
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.mobilesalesman.system.configurations.Settings
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.DirectionsJSONParser

import org.json.JSONObject

/**
 * Implements LocationListener so the fragment itself receives the updates registered in
 * setUpUserLocation, and OnInfoWindowClickListener so tapping a customer marker's info window
 * opens that customer's details.
 */
class CustomerMapFragment : BaseFragment(), LocationListener, FragmentNavigationInterface, GoogleMap.OnInfoWindowClickListener {

    /**
     * The fragment must forward lifecycle calls to the MapView itself: onCreate, onResume,
     * onDestroy and onLowMemory are passed through below.
     */
    private var mapView: MapView? = null
    /**
     * Stays null until setUpMap finds Play Services available; onLocationChanged skips drawing
     * while it is null.
     */
    private var map: GoogleMap? = null
    protected var locationManager: LocationManager? = null
    /**
     * Filled once in onCreate; in single mode index 0 is the chosen customer.
     */
    protected var customers: MutableList<CustomersView>? = null
    /**
     * Coordinates of customers that had both latitude and longitude, in customers order. Index 0
     * is used as the camera target, route destination and navigation target.
     */
    private var customerLocations: MutableList<LatLng>? = null
    /**
     * Customer markers currently on the map, kept so a later setUpMap can remove them before
     * redrawing.
     */
    private var customerMarkers: MutableList<Marker>? = null
    /**
     * User pin and its accuracy circle; each is replaced on every location update and removed in
     * onPause.
     */
    private var myMarker: Marker? = null
    private var myMarkerAccuracy: Circle? = null
    /**
     * Last drawn route; removed before a new route is requested and in onPause.
     */
    protected var polyline: Polyline? = null

    /**
     * True when the arguments carry a single customer id; gates the route and navigation actions
     * and the camera jump to the user's position.
     */
    protected var isSingleCustomerLocation = false
    /**
     * Set by showProgress(0) and cleared by showProgress(1) or (2); showRoute refuses to start
     * another download while it is true.
     */
    protected var isLoadInProgress = false

    @SuppressLint("WrongConstant")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container.
        val rootView = inflater.inflate(R.layout.fragment_activity_map, container, false)
        mapView = rootView.findViewById(R.id.map_view) as MapView

        // The MapView has to receive onCreate with the saved state before its map is read in
        // setUpMap.
        mapView!!.onCreate(savedInstanceState)

        // Initializes the Maps API before the map is used
        try {
            MapsInitializer.initialize(this.activity)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        actionBar!!.navigationMode = ActionBar.NAVIGATION_MODE_STANDARD
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (map == null) {
            setUpMap()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // Failures are logged rather than rethrown, so the fragment still loads customers
            // without Maps.
            MapsInitializer.initialize(aContext!!)
        } catch (e: Exception) {
            AppLog.e("The Google Play Services is not available.")
            AppLog.e(e)
        }

        /*
         * Make sure that we can work with customer details.
         * First try to load single customer bundle data
         */
        var retrievedCustomerId: String? = null
        // Starts empty; if neither argument key is present it stays empty and only the user's own
        // location is shown.
        customers = ArrayList<CustomersView>()
        val data = this.arguments

        // Single-customer case: look up one row by id, passed as a selection argument.
        if (data != null && data.containsKey(Globals.KEY_CUSTOMER_ID)) {
            isSingleCustomerLocation = true
            retrievedCustomerId = data!!.getString(Globals.KEY_CUSTOMER_ID)

            val cursor = this.parent!!.activity.contentResolver.query(
                    CustomersView.CONTENT_URI,
                    arrayOf("*"),
                    CustomersView.Columns.CUSTOMER_ID + "= ?",
                    arrayOf(retrievedCustomerId.toString()),
                    null
            )

            // Only the first matching row is kept; no row means an empty list and no customer
            // marker.
            if (cursor!!.moveToFirst()) {
                customers!!.add(CustomersView.newInstance(cursor))
            }
            cursor.close()
        }

        /*
         * Or load multiple customers data
         */
        if (data != null && data.containsKey(Globals.KEY_CUSTOMER_IDS) && data.containsKey(Globals.KEY_IS_MANY_CUSTOMERS) && data.getBoolean(Globals.KEY_IS_MANY_CUSTOMERS)) {
            isSingleCustomerLocation = false
            val retrievedCustomersIds = data!!.getStringArrayList(Globals.KEY_CUSTOMER_IDS)

            // Ids are joined with ", ", e.g. ["12", "7", "30"] becomes "12, 7, 30". The initial
            // single space is kept only when the list is empty.
            var sqlIds = " "
            var firstIteration = true

            for (customerId in retrievedCustomersIds!!) {
                if (firstIteration) {
                    firstIteration = false
                    sqlIds = customerId
                } else {
                    sqlIds += ", " + customerId
                }
            }

            // The joined ids are placed directly inside the IN clause text, with no selection
            // arguments.
            val cursor = parent!!.activity.contentResolver.query(
                    CustomersView.CONTENT_URI,
                    arrayOf("*"),
                    CustomersView.Columns.CUSTOMER_ID + " IN ( " + sqlIds + " )",
                    null,
                    null
            )

            AppLog.d("DEBUG: cursor.getCount()=" + cursor!!.count)

            // Every returned row is added, in cursor order.
            if (cursor.moveToFirst()) {
                do {
                    customers!!.add(CustomersView.newInstance(cursor))
                } while (cursor.moveToNext())
            }

            cursor.close()
        }
    }

    override fun onResume() {
        super.onResume()

        activity.actionBar!!.setTitle(R.string.ab_fragment_title_customer_map)

        // The map is rebuilt on every resume because onPause removes the user pin, circle and
        // route and stops location updates.
        mapView!!.onResume()
        setUpMap()
    }

    override fun onPause() {
        super.onPause()
        // setUpUserLocation registers again on the next resume.
        locationManager!!.removeUpdates(this)
        myMarker?.remove()
        myMarkerAccuracy?.remove()
        polyline?.remove()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView!!.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView!!.onLowMemory()
    }

    override fun goBack() {
        this.navigationInterface!!.toPreviousFragment()
    }

    override fun goForward() {
        this.navigationInterface!!.toNextFragment()
    }

    override fun moveUp() {
        this.navigationInterface!!.toTopFragment()
    }

    /**
     * Takes each marker off the map and out of customerMarkers.
     */
    private fun removeMarkers() {
        for (marker in customerMarkers!!) {
            marker.remove()
            customerMarkers!!.remove(marker)
        }
    }

    /**
     * Empties customerLocations one entry at a time.
     */
    private fun removeLocations() {
        for (customerLocation in customerLocations!!) {
            customerLocations!!.remove(customerLocation)
        }
    }

    fun setUpMap() {
        // Fresh lists on each call; old customer markers are taken off the map first so repeated
        // resumes do not stack duplicate pins.
        customerLocations = ArrayList<LatLng>()
        customerMarkers?.forEach { it.remove() }
        customerMarkers = ArrayList<Marker>()

        // Runs before the map object is fetched, so on the first call onLocationChanged finds map
        // null and only logs; the pin appears with the next location update.
        this.setUpUserLocation()

        val status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.activity!!.baseContext)

        // On failure Play Services shows its own error dialog, with request code 10, and no
        // customer markers are drawn.
        if (status != ConnectionResult.SUCCESS) { // Google Play Services are not available

            val requestCode = 10
            val dialog = GooglePlayServicesUtil.getErrorDialog(status, this.activity, requestCode)
            dialog.show()
            return
        } else { // Google Play Services are available
            // Getting GoogleMap object from the MapView
            map = mapView!!.map

            map!!.isBuildingsEnabled = true
            // Routes info window taps to onInfoWindowClick.
            map!!.setOnInfoWindowClickListener(this)
        }

        showCustomersLocations()
    }

    fun setUpUserLocation() {
        // getBestProvider with empty Criteria and enabledOnly true picks any enabled provider; any
        // exception from it or from the requests is logged and swallowed.
        val context = this.parent!!.activity
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        try {
            val provider = locationManager!!.getBestProvider(Criteria(), true)
            val lastLocation = locationManager!!.getLastKnownLocation(provider)

            // A cached last location is drawn at once, giving a pin before the first live update
            // arrives.
            if (lastLocation != null) {
                onLocationChanged(lastLocation)

                // After 50 ms, in many-customer mode only, the camera animates to the user's pin
                // at zoom 14; single mode keeps the camera on the customer.
                handler!!.postDelayed(object : Runnable {
                    override fun run() {
                        if (!this@CustomerMapFragment.isSingleCustomerLocation && myMarker != null && myMarker!!.position != null) {
                            val cu = CameraUpdateFactory.newLatLngZoom(myMarker!!.position, 12f)
                            this@CustomerMapFragment.map!!.animateCamera(CameraUpdateFactory.newLatLngZoom(myMarker!!.position, 14f))
                        }
                    }
                }, 50)
            }

            // Asks for updates at most every 20000 ms with no minimum distance, delivered to this
            // fragment's onLocationChanged.
            locationManager!!.requestLocationUpdates(provider, 20000, 0f, this)
        } catch (e: Exception) {
            AppLog.e(e)
        }

    }

    @SuppressLint("StringFormatMatches")
    override fun onLocationChanged(location: Location?) {
        if (map != null && location != null) {
            // Without an accuracy value the radius is 0, so the circle is invisible and the
            // snippet shows 0.
            var locationAccuracy = 0.0
            if (location.hasAccuracy()) {
                locationAccuracy = location.accuracy.toDouble()
            }

            // The pin is centred on the position through anchor (0.5, 0.5) and rotated 90 degrees;
            // the snippet formats the accuracy into a string resource.
            val options = MarkerOptions()
                    .position(LatLng(location.latitude, location.longitude))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_my_pin))
                    .rotation(90f)
                    .anchor(0.5f, 0.5f)
                    .title(aContext!!.getString(R.string.ui_user_location_pin_title))
                    .snippet(aContext!!.getString(R.string.ui_user_location_pin_snippet, locationAccuracy))

            // Removing the old pin first keeps exactly one user pin on the map.
            myMarker?.remove()
            myMarker = map!!.addMarker(options)

            // Add circle
            val circleOptions = CircleOptions()
                    .center(LatLng(location.latitude, location.longitude))   //set center
                    .radius(locationAccuracy)   //set radius in meters
                    .fillColor(this.resources.getColor(R.color.map_accuracy))
                    .strokeColor(this.resources.getColor(R.color.map_accuracy_stroke))
                    .strokeWidth(1f)

            // Same replacement for the accuracy circle, whose radius is the accuracy in metres.
            myMarkerAccuracy?.remove()
            myMarkerAccuracy = map!!.addCircle(circleOptions)
        } else {
            AppLog.e("Either the map or location object was null. Aborting...")
        }
    }

    /**
     * Provider enable, disable and status callbacks are required by LocationListener and do
     * nothing here.
     */
    override fun onProviderDisabled(provider: String) {

    }

    override fun onProviderEnabled(provider: String) {

    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {

    }

    // GoogleMap.OnInfoWindowClickListener
    override fun onInfoWindowClick(marker: Marker) {
        // Customers are matched to the tapped marker by name only, because markers carry no id.
        var customerId: String? = null

        // The first customer whose name equals the marker title wins. If none matches, a null id
        // is put into the bundle.
        for (i in customers!!.indices) {
            if ((customers!![i].customerName ?: "") == marker.title) {
                customerId = customers!![i].customerId
                break
            }
        }

        val fragment = CustomerDetailsFragment()
        val data = Bundle()
        // customerId may be null here when no name matched.
        data.putString(Globals.KEY_CUSTOMER_ID, customerId)
        fragment.arguments = data

        // Hands the details fragment to the hosting navigation to replace this one.
        this.navigationInterface!!.switchContent(fragment)
    }

    private fun showCustomersLocations() {
        removeLocations()
        removeMarkers()

        for (customer in customers!!) {
            // Customers with null or empty latitude or longitude get no marker; non-numeric text
            // makes parseDouble throw, which is not caught here.
            if (customer.customerLocationLat != null && customer.customerLocationLong != null && !customer.customerLocationLat!!.equals("", ignoreCase = true) && !customer.customerLocationLong!!.equals("", ignoreCase = true)) {
                val customerLocation = LatLng(java.lang.Double.parseDouble(customer.customerLocationLat!!), java.lang.Double.parseDouble(customer.customerLocationLong!!))
                customerLocations!!.add(customerLocation)
                // A null name becomes "", matching the null-to-empty handling in
                // onInfoWindowClick.
                var markerDetails = customer.customerName

                if (markerDetails == null) {
                    markerDetails = ""
                }

                var markerLocation = customer.customerStreet

                if (markerLocation == null) {
                    markerLocation = ""
                }

                // Snippet is street plus ", city", e.g. "Main 5" and "Town" give "Main 5, Town"; a
                // null street with city "Town" gives ", Town".
                markerLocation += if (customer.customerCity != null) ", " + customer.customerCity!! else ""

                val locationMarker = MarkerOptions()
                        .position(customerLocation)
                        .title(markerDetails)
                        .snippet(markerLocation)

                // map is non-null here because setUpMap only calls this after fetching it.
                val marker = map!!.addMarker(locationMarker)
                customerMarkers!!.add(marker)
            }
        }

        var cameraUpdate: CameraUpdate? = null

        // The camera targets the first located customer at ZOOM_VALUE (13) over 2000 ms; with no
        // located customers it does not move.
        if (!customerLocations!!.isEmpty()) {
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(customerLocations!![0], ZOOM_VALUE.toFloat())
        }

        if (cameraUpdate != null) {
            map!!.animateCamera(cameraUpdate, 2000, null)
        }
    }

    /**
     * Codes: 0 starts a load with a toast, 1 ends it quietly, 2 ends it with a failure toast; any
     * other value does nothing.
     */
    fun showProgress(status: Int) {
        when (status) {
            0 -> {
                isLoadInProgress = true


                Toast.makeText(this.parent!!.activity, "Loading...", Toast.LENGTH_SHORT).show()
            }
            1 -> {
                isLoadInProgress = false

            }
            2 -> {
                isLoadInProgress = false

                Toast.makeText(this.parent!!.activity, "Failed, try again", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Example: origin (54.1, 25.2) and destination (54.3, 25.4) give base +
     * "?origin=54.1,25.2&destination=54.3,25.4&sensor=false", with the base taken from Settings.
     */
    private fun getDirectionsUrl(origin: LatLng, dest: LatLng): String {

        // Origin of route
        val str_origin = "origin=" + origin.latitude + "," + origin.longitude

        // Destination of route
        val str_dest = "destination=" + dest.latitude + "," + dest.longitude

        // Sensor disabled
        val sensor = "sensor=false"

        // Building the parameters to the web service
        val parameters = "$str_origin&$str_dest&$sensor"

        // Building the url to the web service
        return Settings.getInstance(aContext!!).directionsUrl + "?" + parameters
    }

    /**
     * Runs downloadUrl off the UI thread and hands the text to ParserTask on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class DownloadTask : AsyncTask<String, Void, String>() {
        override fun onPreExecute() {

        }

        // Fetching the data from web service (done in background)
        override fun doInBackground(vararg url: String): String {
            var data = ""
            try {
                data = this@CustomerMapFragment.downloadUrl(url[0])
            } catch (e: Exception) {
                AppLog.e("Background Task: " + e)
                // Cancelling makes the task call onCancelled instead of onPostExecute, which
                // reports failure through showProgress(2).
                cancel(true)
            }

            return data
        }

        override fun onPostExecute(result: String) {
            // Stops if the fragment has been detached meanwhile, before it touches resources or
            // the map.
            if (!isAdded) {
                return
            }

            super.onPostExecute(result)
            val parserTask = ParserTask()

            // Invokes the thread for parsing the JSON data
            parserTask.execute(result)
        }

        override fun onCancelled() {
            showProgress(2)
        }
    }

    /**
     * A method to download json data from url
     */
    @Throws(IOException::class)
    private fun downloadUrl(strUrl: String): String {
        // Returns "" when anything fails because exceptions are logged and swallowed here; an
        // empty string then fails JSON parsing in ParserTask, which reports failure.
        var data = ""
        var iStream: InputStream? = null
        var urlConnection: HttpURLConnection? = null
        try {
            val url = URL(strUrl)

            // Creating an http connection to communicate with url
            urlConnection = url.openConnection() as HttpURLConnection

            // Connecting to url
            urlConnection!!.connect()

            // Reading data from url
            iStream = urlConnection.inputStream

            // readLine drops line breaks, so the lines are joined without separators, which JSON
            // parsing does not need.
            val br = BufferedReader(InputStreamReader(iStream))

            val sb = StringBuffer()

            var line: String? = null
            line = br.readLine()
            while (line != null) {
                sb.append(line)
                line = br.readLine()
            }

            data = sb.toString()

            br.close()
        } catch (e: Exception) {
            AppLog.e("Exception while downloading url: $e")
        } finally {
            // The stream and connection are released whether or not reading succeeded.
            iStream?.close()
            urlConnection?.disconnect()
        }
        return data
    }

    @SuppressLint("StaticFieldLeak")
    private inner class ParserTask : AsyncTask<String, Int, List<List<HashMap<String, String>>>>() {

        // Parsing the data in non-ui thread
        override fun doInBackground(vararg jsonData: String): List<List<HashMap<String, String>>>? {

            // Stays null when the text is not valid JSON or the parser throws, and onPostExecute
            // treats null as failure.
            var routes: List<List<HashMap<String, String>>>? = null
            try {
                val jObject = JSONObject(jsonData[0])
                val parser = DirectionsJSONParser()

                // Starts parsing data
                routes = parser.parse(jObject)
            } catch (e: Exception) {
                AppLog.e(e)
            }

            return routes
        }

        override fun onPostExecute(result: List<List<HashMap<String, String>>>?) {
            if (!isAdded) {
                return
            }

            // Parsing failed
            if (result == null) {
                showProgress(2)
                return
            }

            var lineOptions: PolylineOptions? = null

            // Traversing through all the routes
            for (i in result.indices) {
                val points = ArrayList<LatLng>()
                lineOptions = PolylineOptions()

                // Fetching i-th route
                val path = result[i]

                // Fetching all the points in i-th route
                for (j in path.indices) {
                    val point = path[j]

                    // Every point map must hold "lat" and "lng" as numeric strings; a missing key
                    // throws here.
                    val lat = java.lang.Double.parseDouble(point["lat"]!!)
                    val lng = java.lang.Double.parseDouble(point["lng"]!!)
                    val position = LatLng(lat, lng)

                    points.add(position)
                }

                // Adding all the points in the route to LineOptions
                lineOptions.addAll(points)
                lineOptions.width(5f)
                lineOptions.color(this@CustomerMapFragment.resources.getColor(R.color.map_route))
            }

            // Drawing polyline in the Google Map for the last route
            if (lineOptions != null) {
                // The old route was removed in showRoute before the download started, so one route
                // is shown at a time.
                polyline = map!!.addPolyline(lineOptions)
            }
            // Clears isLoadInProgress so another route can be requested.
            showProgress(1)
        }

        override fun onCancelled() {
            showProgress(2)
        }
    }

    /**
     * The base menu is always shown; the single-marker menu with route and navigation entries is
     * added only in single mode.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.customer_map_menu, menu)

        if (isSingleCustomerLocation) {
            inflater.inflate(R.menu.customer_map_single_marker_menu, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home needs no handling here; it falls through to the base implementation.
            android.R.id.home -> {
            }
            R.id.menu_show_route -> showRoute()
            // Navigation is offered only in single mode and needs at least one located customer.
            R.id.menu_start_navigation -> if (isSingleCustomerLocation) {
                var navUrl: String? = ""

                if (customerLocations!!.size > 0) {
                    navUrl = "google.navigation:q=" + customers!![0].address!!
                    // Opens a maps URL whose destination is the first customer's coordinates, e.g.
                    // "daddr=54.1, 25.2".
                    navUrl = "http://maps.google.com/maps?daddr=" + customerLocations!![0].latitude + ", " + customerLocations!![0].longitude
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(navUrl))
                    aContext!!.startActivity(intent)
                } else {
                    resources.getString(R.string.location_info_missing).toast(aContext!!)
                }
            }
        }

        // The base result is returned for every item, handled or not.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows any value's toString as a long toast.
     */
    fun Any.toast(context: Context) {
        Toast.makeText(context, this.toString(), Toast.LENGTH_LONG).show()
    }

    /**
     * Does nothing while a load is running or in many-customer mode. Without a user pin it reports
     * failure; without a customer location it shows a missing-location toast.
     */
    fun showRoute() {
        if (!isLoadInProgress && isSingleCustomerLocation) {
            if (myMarker != null) {
                if (customerLocations!!.size > 0) {
                    showProgress(0)
                    // Marks the load as started before the asynchronous download begins.
                    polyline?.remove()

                    // Getting URL to the Google Directions API
                    val currentPoint = LatLng(myMarker!!.position.latitude, myMarker!!.position.longitude)
                    val url = getDirectionsUrl(currentPoint, customerLocations!![0])

                    val download = DownloadTask()

                    // Start downloading json data from Google Directions API
                    download.execute(url)

                    return
                } else {
                    resources.getString(R.string.location_info_missing).toast(aContext!!)
                    return
                }
            } else {
                showProgress(2)
                return
            }
        }
    }

    companion object {
        /**
         * Zoom level used when centring on the first customer marker.
         */
        private var ZOOM_VALUE = 13
    }
}
