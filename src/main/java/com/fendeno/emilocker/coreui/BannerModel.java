package com.fendeno.emilocker.coreui;

/** Element type of getBanners; no code reads one, so it has no members. */
public class BannerModel {
}
