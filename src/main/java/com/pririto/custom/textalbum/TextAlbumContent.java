package com.pririto.custom.textalbum;

public class TextAlbumContent  {
}
