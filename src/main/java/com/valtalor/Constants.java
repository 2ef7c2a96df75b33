/*
 * Holds the shared constants the other classes read: server endpoints, the JSON keys and
 * methodName values used to build request bodies posted to BASE_URL, and user-facing messages
 * shown in alert dialogs. Nothing is computed; every member is a public static final field read
 * directly.
 */
package com.valtalor;

/**
 * Constants class declares all constant which used in the project
 */
public class Constants {
//url base

    public static final String BASE_URL = "http://shop.example/api";
    /**
     * BASE_IMAGE_URL is only a prefix; ImageViewPage appends each product's image file name to it
     * to form the full image URL.
     */
    public static final String BASE_IMAGE_URL = "http://shop.example/adminassets/product_images/";
    public static final String ABOUT_URL = "http://shop.example/home/about";

    // TAG in JSon request array
    public static final String TAG_METHOD_NAME = "methodName";
    public static final String TAG_NAME = "firstname";
    public static final String TAG_LAST_NAME = "lastname";
    public static final String TAG_PASSWORD = "password";
    public static final String TAG_AREA = "area";
    public static final String TAG_ADDRESS = "address";
    public static final String TAG_MOBILE = "mobile";
    public static final String TAG_MOBILE_NUMBER = "mobile_number";
    public static final String TAG_CATEGORY_ID = "category_id";

    public static final String TAG_LANDMARK = "landmark";
    public static final int TAG_DEL_CHARGE = 20;

    /**
     * Values meant for the TAG_METHOD_NAME key, in the same way that sendOtp in OtpActivity puts
     * "get_otp" there.
     */
    public static final String METHOD_SIGNUP = "signup";
    public static final String METHOD_USER_ADDRESSES = "user_addresses";
    public static final String METHOD_DELIVERYAREA = "deliveryarea";
    public static final String METHOD_PRODUCTS_BY_CATEGORY = "products_by_category";
    public static final String METHOD_CHANGE_NUMBER = "change_number";


    public static final String MSG_EMPTY_CART = "Cart empty. Use plus (+) button to add items.";
    public static final String MSG_LOADING = "Loading. Please wait.";
    public static final String MSG_LOGIN = "Please login to continue.";
    public static final String MSG_ERR_ADDR = "Please enter your full address.";
    public static final String MSG_ERR_AREA = "Please select your area.";
    public static final String MSG_ERR_NAME = "Please enter your full name.";
    /**
     * MSG_ERR_NUM repeats the first sentence of MSG_INVALID_NUMBER. The longer text adds the
     * skip-for-now hint.
     */
    public static final String MSG_ERR_NUM = "Please enter a valid mobile number.";
    public static final String MSG_INVALID_NUMBER = "Please enter a valid mobile number.\n \n If you don’t want to register now, please click ‘skip for now’.";
    /**
     * OtpActivity shows this whenever the entered code does not equal the expected one, in each of
     * its three modes.
     */
    public static final String MSG_INVALID_OTP = "Invalid OTP. \n If you did not receive an OTP, then please check the mobile number that you entered.";



}
