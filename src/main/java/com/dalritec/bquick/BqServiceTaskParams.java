package com.dalritec.bquick;

/**
 * These keys are read from the request params map. The service keeps only String-to-String
 * entries, so values must be Strings.
 */
public interface BqServiceTaskParams {
    /*
        下载任务附加参数的FILE_NAME和FILE_PATH分别如下取值：

        Map params = new HashMap();
        params.put(BqServiceTaskParams.FILE_NAME, fileName);
        params.put(BqServiceTaskParams.FILE_PATH, filepath);
     */

    /**
     * 下载文件名称附加变量名。
     * 可选参数。示例取值："resource.jpg"
     */
    String FILE_NAME = "name";

    /**
     * 下载文件路径附加变量名。
     * 可选参数。示例取值："/XXX/XXX/kk"
     */
    String FILE_PATH = "path";

    /**
     * 备用下载地址附加变量名。
     * 可选参数。示例取值："http://www.example.com/index.html"
     */
    String RESERVE_URL = "reserve_url";

    /**
     * Basic Auth Name附加变量名。<br>
     * 可选参数。示例取值："userName"
     */
    String BASE_AUTH_NAME = "base_auth_name";

    /**
     * Basic Auth Password附加变量名。<br>
     * 可选参数。示例取值："userPass"
     */
    String BASE_AUTH_PASS = "base_auth_pass";
}
