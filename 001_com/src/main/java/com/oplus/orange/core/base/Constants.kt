/*
 * Shared constants for the framework: log tag, directory and config names, source schemes,
 * resource suffixes, install-state codes and MMKV ids. Install states use 0 for unknown, negative
 * codes for failures and positive codes for stages reached. Each failure code is the negative of
 * its stage's success code, so -3 is install failed and 3 is installed.
 */
package com.oplus.orange.core.base

// 日志的默认tag
const val BASE_TAG = "Orange"

// 默认资源根目录
const val DEFAULT_ASSETS_DIR = "Orange"

// 默认缓存目录名
const val DEFAULT_CACHE_DIR = "Orange"

// APP内的manifest部署资源描述全路径
const val DEFAULT_CONFIG_NAME = "$DEFAULT_ASSETS_DIR/Orange.json"

/**
 * Unlike DEFAULT_CONFIG_NAME, this name has no directory prefix and ends in .xml rather than
 * .json.
 */
const val STABLE_MANIFEST_NAME = "Orange.xml"

// assets协议表示从assets中获取
const val SOURCE_SCHEME_ASSETS = "assets"
// 文件协议表示从存储中获取
const val SOURCE_SCHEME_STORAGE = "file"

// 资源后缀表示支持所有类型
const val RES_FILE_SUFFIX = "*"
/**
 * These suffixes include the leading dot, unlike the "*" wildcard above.
 */
const val RES_AAR_SUFFIX = ".aar"
const val RES_APK_SUFFIX = ".apk"
const val RES_DEX_SUFFIX = ".dex"
const val RES_JAR_SUFFIX = ".jar"
const val RES_ZIP_SUFFIX = ".zip"
const val RES_SO_SUFFIX = ".so"

// 模块安装状态-未知（状态码 0）
const val INSTALL_STATE_UNKNOWN = 0
// 模块安装状态-注册失败（状态码 -1）
const val INSTALL_STATE_REGISTER_FAILED = -1
// 模块安装状态-复制失败（状态码 -2）
const val INSTALL_STATE_COPY_FAILED = -2
// 模块安装状态-安装失败（状态码 -3）
const val INSTALL_STATE_INSTALL_FAILED = -3
// 模块安装状态-卸载失败（状态码 -4）
const val INSTALL_STATE_UNINSTALL_FAILED = -4
// 模块安装状态-启动失败（状态码 -5）
const val INSTALL_STATE_LAUNCH_FAILED = -5

// 模块安装状态-已注册（状态码 1）
const val INSTALL_STATE_REGISTERED = 1
// 模块安装状态-已复制（状态码 2）
const val INSTALL_STATE_COPIED = 2
// 模块安装状态-已安装（状态码 3）
const val INSTALL_STATE_INSTALLED = 3
// 模块安装状态-已卸载（状态码 4）
const val INSTALL_STATE_UNINSTALLED = 4

// mmkv存放安装资源信息ID
const val MMKV_MANIFEST_ID = "orange_installs"
// mmkv存放预置初始化模块ID
const val MMKV_PRESETS_ID = "orange_presets"
