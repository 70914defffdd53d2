package lt.cyvania.mobilesalesman.system.configurations

import lt.cyvania.utils.AppJson
import org.json.JSONObject

/**
 * This class is used as model class in json deserializing. When the configuration is sent from the
 * webservice this class is used to store one configuration record
 */
class CRMConfigHolder {
    var key: String
    var value: String
     var description : String = ""

    /**
     * A null value is stored as an empty string, and description stays empty for this constructor.
     */
    constructor(key: String, value: String?) {
        this.key = key
        this.value = value ?: ""
    }

    constructor(entry: Map.Entry<String, *> ) {
        key = entry.key
        // A null entry value becomes the text "null", because Kotlin's toString on null yields
        // that. Description stays empty.
        value= entry.value.toString()

    }

    constructor(json : JSONObject ){

        // The webservice field "unique_code" is what fills key.
        this.key = AppJson.getString(json, "unique_code")
        this.value=  AppJson.getString(json, "value")
        this.description=  AppJson.getString(json, "description")
    }

    override fun toString(): String {
        return this.javaClass.simpleName + "{\n" + " key=" + key + ",\n" +" value=" + value + ",\n" +" description=" + description+"}"
    }
}
