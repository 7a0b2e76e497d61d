/*
 * Walks a dispatcher XML stream with a pull parser and copies attributes of known tags into global
 * configuration: the API URL (also saved to the account preferences), the avatar prefix, the
 * socket host and port, and the mobile domain. It must run before anything that reads those
 * values, such as the Netty bootstrap.
 */
package com.fenvirio.user.ui.views.dispatcher

import android.util.Log
import android.util.Xml
import com.fenvirio.user.Api
import com.fenvirio.user.ConstSize
import com.fenvirio.user.ConstStr
import com.fenvirio.user.sp.SP
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser

class XMLService {
    fun getDispatcherInfo(inputStream: InputStream) {
        val parser: XmlPullParser = Xml.newPullParser();  //由android.util.Xml创建一个XmlPullParser实例
        parser.setInput(inputStream, "utf-8");            //设置输入流 并指明编码方式
        var eventType = parser.eventType;
        // Each START_TAG is matched by name. Unknown tags and text events are skipped, and a
        // repeated tag overwrites the earlier values.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG ->
                    when(parser.name){
                        // The wrapper tag carries no attributes of its own; its END_TAG only logs
                        // what was collected.
                        ConstSize.dispatcher-> {
                        }
                        ConstSize.apiuser ->{
                            var url = parser.getAttributeValue(null, ConstSize.url);
                            Api.url = url
                            SP.getAccountSP().put("url",Api.url)
                        }
                        ConstSize.xiaogeavatar ->{
                            var url = parser.getAttributeValue(null, ConstSize.url);
                            ConstStr.headPrefix = url
                        }
                        ConstSize.pocserver ->
                        {
                            ConstStr.host = parser.getAttributeValue(null, ConstSize.ip);
                            // A missing or non-numeric audioport attribute throws here and aborts
                            // the whole parse. The caller's catch then skips the Netty start.
                            ConstStr.port = parser.getAttributeValue(null, ConstSize.audioport).toInt()
                        }
                        ConstSize.mobiledomain ->{
                            ConstStr.mobiledomain = parser.getAttributeValue(null, ConstSize.url);
                        }
                    }
                XmlPullParser.END_TAG ->
                {
                    if (ConstSize.dispatcher == parser.name)
                    {
                        Log.e("XML","解析xml一个节点完成"+Api.url+"+"+ConstStr.host+"+"+ConstStr.port)
                    }
                }
            }
            eventType = parser.next()
        }
    }
}
