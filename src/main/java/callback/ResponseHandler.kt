package callback

import okhttp3.Response

/** A response hook of an API (its handleResponse), in the form BaseApi.parseResponse takes. */
interface ResponseHandler : (Response?, String?) -> String?
