/*
 * Validates a single-sign-on token carried in the current request and turns the identity
 * provider's SAML answer into a staff id and name. getSSOValidResult reads the token XML from a
 * request parameter, and getAuthToken pulls the AssertionIDRef text out of it. That token is sent
 * by HTTP GET to the configured validation address. getSSOResponse then checks the SAML status and
 * reads NameID in one of two layouts chosen by authDomainType, and both parsing steps share
 * getDocument and the prefix mapping from getNameSpaceContext.
 */
package com.ralsarex.component.util.sso;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.PageData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.jdom.input.SAXBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All fields are static, so the instance returned by getInstance carries no state of its own and
 * every method works through the class.
 */
@SuppressWarnings({"rawtypes", "unused"})
public class SSOTokenAuthUtil
{
    // Created lazily by getInstance; no method shown here reads it.
    private static SSOTokenAuthUtil instance;

    // Used only for the debug line that writes the validation address.
    private static Logger log = Logger.getLogger(SSOTokenAuthUtil.class);

    // HTTP请求soap元素使用的URI
    private static String ENV_URI = "http://schemas.xmlsoap.org/soap/envelope/";

    // 解析SAML格式的URI
    private static String SAML_URI = "urn:oasis:names:tc:SAML:2.0:assertion";

    // 协议部分的URI
    private static String SAML_PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";

    /** 域认证类型：HP */
    public static final String AUTH_DOMAIN_TYPE_HP = "1";
    /** 域认证类型：TALK_WEB */
    public static final String AUTH_DOMAIN_TYPE_TALK_WEB = "2";

    // Returns the shared instance, creating it on the first call.
    public static SSOTokenAuthUtil getInstance()
    {
        if (null == instance)
        {
            instance = new SSOTokenAuthUtil();
        }
        return instance;
    }

    /**
     * 根据token获取到staffId，staffName
     * 
     * @param pd
     * @return
     * @throws Exception
     */
    public static IData getSSOValidResult(PageData pd) throws Exception
    {
        // Only "1" selects the HP layout; any other value, including a missing parameter, takes
        // the else branch.
        String authDomainType = pd.getRequest().getParameter("authDomainType");

        // Starts empty and is replaced by the result of getSSOResponse in either branch.
        IData param = new DataMap();

        String tokenXml = "";
        if (AUTH_DOMAIN_TYPE_HP.equals(authDomainType))
        {
            // The HP branch reads the token XML from the "token" parameter and sends lowercase
            // token and appId plus a fixed action=check_authentication to the validation address.
            tokenXml = pd.getRequest().getParameter("token");
            /*
             * // 添加应用id值
             */
            String appId = Common.getInstance().getProperty("sso/appid");
            /*
             * // 从请求的xml串中获取token
             */
            String token = getAuthToken(new ByteArrayInputStream(tokenXml.getBytes()));
            /*
             * // 获取断言加密的地址
             */
            String encryptaddr = Common.getInstance().getProperty("sso/validaddr");
            /*
             * // 参数拼接 token
             */
            encryptaddr += "?token=" + URLEncoder.encode(token.trim(), "UTF-8");
            /*
             * // 参数拼接 appId
             */
            encryptaddr += "&appId=" + appId;
            /*
             * // 参数拼接 action
             */
            encryptaddr += "&action=check_authentication";

            HttpClient client = new HttpClient();
            HttpMethod method = new GetMethod(encryptaddr);

            try
            {
                // Only a ConnectException is handled here, by reporting through Common's error;
                // any other exception from the request leaves the method.
                client.executeMethod(method);
            }
            catch (ConnectException e)
            {
                Common.getInstance().error("第三方拒绝认证");
            }

            /*
             * // IDP返回的xml格式的信息
             */
            try
            {
                String xmlcontent = method.getResponseBodyAsString();
                // The finally block releases the connection whether reading or parsing the body
                // succeeds or throws.
                param = getSSOResponse(xmlcontent, authDomainType);
            }
            finally
            {
                // 释放
                method.releaseConnection();
            }
        }
        else
        {
            // The other branch reads the token XML from the "soap" parameter and sends capitalised
            // Token and AppID parameters, with the app id trimmed.
            tokenXml = pd.getRequest().getParameter("soap");
            /*
             * // 添加应用id值
             */
            String appId = Common.getInstance().getProperty("sso/appid");
            /*
             * // 从请求的xml串中获取token
             */
            String token = getAuthToken(new ByteArrayInputStream(tokenXml.getBytes()));
            /*
             * // 获取断言加密的地址
             */
            String encryptaddr = Common.getInstance().getProperty("sso/validaddr");
            /*
             * // 参数拼接 Token与AppID
             */
            encryptaddr += "?Token=" + URLEncoder.encode(token.trim(), "UTF-8");
            encryptaddr += "&AppID=" + appId.trim();

            HttpClient client = new HttpClient();
            // The debug log below cuts the address at the first '?', so only the base validation
            // address is written and never the token or app id; the '?' is always present because
            // it was appended above.
            HttpMethod method = new GetMethod(encryptaddr);
            // 日志中不记录token参数
            log.debug("========调用4A断言认证:" + encryptaddr.substring(0, encryptaddr.indexOf("?")));

            try
            {
                client.executeMethod(method);
            }
            catch (ConnectException e)
            {
                Common.getInstance().error("第三方拒绝认证");
            }

            /*
             * // IDP返回的xml格式的信息
             */
            try
            {
                String xmlcontent = method.getResponseBodyAsString();
                param = getSSOResponse(xmlcontent, authDomainType);
            }
            finally
            {
                // 释放
                method.releaseConnection();
            }
        }

        return param;
    }

    // Expects a SAML response as text, reports known failure statuses through Common's error, and
    // returns a map holding LOGIN_STAFF_ID and LOGIN_STAFF_NAME built from NameID.
    public static IData getSSOResponse(String xmlcontent, String authDomainType) throws Exception
    {
        IData data = new DataMap();
        boolean hasAppId = false;
        NamespaceContext nsContext = null;
        org.w3c.dom.Document document = null;
        // xmlcontent 为xml格式的字符串
        SAXBuilder sb = new SAXBuilder();

        // The string is encoded as UTF-8 bytes for the namespace-aware parser in getDocument.
        document = getDocument(new ByteArrayInputStream(xmlcontent.getBytes("UTF-8")));

        nsContext = getNameSpaceContext();
        // 解析返回数据，如果是执行成功的，则取值
        Node statusNode = W3CDocumentUtil.getNodeFromDocument(document, "//SAML_PROTOCOL:StatusCode",
                nsContext);
        // The status is the eighth colon-separated piece of the StatusCode Value attribute:
        // "urn:oasis:names:tc:SAML:2.0:status:Success" splits into eight parts and index 7 gives
        // "Success". A Value with fewer parts throws ArrayIndexOutOfBoundsException.
        String[] tempArray = statusNode.getAttributes().getNamedItem("Value").getNodeValue().split(":");
        String status = tempArray[7];

        // Success and any status not listed here fall through without an error call.
        if (status.equals("Responder"))
        {
            Common.getInstance().error("IDP处理出错");
        }
        else if (status.equals("VersionMismatch"))
        {
            Common.getInstance().error("请求版本错误");
        }
        else if (status.equals("PartialLogout"))
        {
            Common.getInstance().error("其他站点已注销");
        }
        else if (status.equals("RequestDenied"))
        {
            Common.getInstance().error("拒绝该SP的请求");
        }
        else if (status.equals("RequestUnsupported"))
        {
            Common.getInstance().error("不支持的请求");
        }
        else if (status.equals("Forbid"))
        {
            Common.getInstance().error("该账号不允许访问该应用系统");
        }

        if (AUTH_DOMAIN_TYPE_HP.equals(authDomainType))
        {
            // 获取 NameID 中的 value
            Node nameNode = W3CDocumentUtil.getNodeFromDocument(document, "//SAML_PROTOCOL:NameID", nsContext);

            // In the HP layout NameID holds the id and name as one comma-separated text node.
            Node valueNode = W3CDocumentUtil.processNode(nameNode.getFirstChild(), "");

            // For example "1001, Operator A" gives LOGIN_STAFF_ID "1001" and LOGIN_STAFF_NAME
            // "Operator A"; text without a comma makes index 1 throw.
            tempArray = valueNode.getNodeValue().split(",");
            /*
             * // 第一个sna,login staff_id
             */
            data.put("LOGIN_STAFF_ID", tempArray[0].trim());
            /*
             * // 后接staffName
             */
            data.put("LOGIN_STAFF_NAME", tempArray[1].trim());
        }
        else
        {
            Node node = W3CDocumentUtil.getNodeFromDocument(document, "//SAML_PROTOCOL:NameID", nsContext);

            // In the other layout NameID nests child elements, each named after a field.
            NodeList nodeList = node.getChildNodes();
            // Children are collected by element name. The staff id is cumail cut before its first
            // '@', so op01 followed by '@' and a domain gives "op01", while a cumail starting with
            // '@' or lacking one is kept whole. The name comes from displayname.
            if (null != nodeList && nodeList.getLength() > 0)
            {
                IData tempData = new DataMap();
                for (int i = 0; i < nodeList.getLength(); i++)
                {
                    // Type 1 is Node.ELEMENT_NODE, so whitespace text between children is skipped;
                    // an element with no child is stored as an empty string.
                    if (1 == nodeList.item(i).getNodeType())
                    {
                        tempData.put(nodeList.item(i).getNodeName(), (null != nodeList.item(i).getFirstChild()) ? nodeList
                                .item(i).getFirstChild().getNodeValue() : "");
                    }
                }

                /*
                 * //cumail的名字
                 */
                data.put("LOGIN_STAFF_ID", (tempData.getString("cumail").indexOf("@") > 0) ? (tempData.getString("cumail")
                        .substring(0, tempData.getString("cumail").indexOf("@"))) : tempData.getString("cumail"));
                /*
                 * //displayname 显示名称
                 */
                data.put("LOGIN_STAFF_NAME", tempData.getString("displayname"));
            }
        }

        // 获取到账号信息
        if (data.size() > 0)
        {
            // The HP branch always stores two entries or throws, so data is empty only when the
            // non-HP NameID has no child nodes, which leads to the forbidden-account error below.
            hasAppId = true;
        }
        // 未获取到账号信息，抛出错误
        if (!hasAppId)
        {
            // 属于异常用户，拒绝访问应用系统
            Common.getInstance().error(
                    "该账号不允许访问该应用系统");
        }
        return data;
    }

    /**
     * 读取xml文档,转为document文档
     * 
     * @param inputStream
     * @return
     * @throws Exception
     */
    private static Document getDocument(InputStream inputStream) throws Exception
    {
        Document doc = null;
        DocumentBuilderFactory dbf = null;
        DocumentBuilder db = null;
        dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(false);
        // Namespace awareness is required so that prefixed lookups resolved through
        // getNameSpaceContext can match elements by URI.
        dbf.setNamespaceAware(true);
        // 禁止DOCTYPE与外部实体
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // With disallow-doctype-decl set, any input containing a DOCTYPE fails in parse with an
        // exception instead of being read.
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        db = dbf.newDocumentBuilder();
        doc = db.parse(inputStream);
        return doc;
    }

    /**
     * 获取命名空间
     * 
     * @return
     * @throws Exception
     */
    private static NamespaceContext getNameSpaceContext() throws Exception
    {
        return new NamespaceContext()
        {
            // Maps the three prefixes used in lookup expressions to their URIs; comparison is
            // case-sensitive and an unknown prefix gives the empty namespace.
            public String getNamespaceURI(String prefix)
            {
                if (prefix.equals("ENV"))
                    return ENV_URI;
                else if (prefix.equals("SAML"))
                    return SAML_URI;
                else if (prefix.equals("SAML_PROTOCOL"))
                    return SAML_PROTOCOL;
                return "";
            }

            // Reverse of getNamespaceURI, returning null for a URI it does not know.
            public String getPrefix(String namespace)
            {
                if (namespace.equals(ENV_URI))
                    return "ENV";
                else if (namespace.equals(SAML_URI))
                    return "SAML";
                else if (namespace.equals(SAML_PROTOCOL))
                    return "SAML_PROTOCOL";
                return null;
            }

            public Iterator getPrefixes(String namespace)
            {
                return null;
            }
        };

    }

    /**
     * 从xml文件中 获取出来 token值
     * 
     * @param inputStream
     * @return
     * @throws Exception
     */
    public static String getAuthToken(InputStream inputStream) throws Exception
    {
        Document doc = getDocument(inputStream);
        NamespaceContext nsContext = getNameSpaceContext();
        Node node = W3CDocumentUtil.getNodeFromDocument(doc, "//ENV:Envelope", nsContext);
        // The token is taken from an AssertionIDRef element matched by the SAML assertion
        // namespace, whatever prefix the incoming document uses.
        node = W3CDocumentUtil.getNodeFromDocument(doc, "//SAML:AssertionIDRef", nsContext);
        node = W3CDocumentUtil.processNode(node.getFirstChild(), "");
        // Returned untrimmed; getSSOValidResult trims it before URL-encoding.
        return node.getNodeValue();
    }

}
