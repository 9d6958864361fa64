#!/usr/bin/env python3
"""Writes the placeholder art of the app: one small PNG per image resource, each a single plain
shape whose colour and form follow the resource name (on/off, selected/normal, level, kind).

Run from the project root:  python3 build/placeholder_art.py
The PNG files are what the project keeps; this script only makes them again.
Standard library only (zlib + struct)."""

import os
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
MIPMAP_DIR = os.path.join(ROOT, "src", "main", "res", "mipmap-xxhdpi")

# Colours (r, g, b, a)
PRIMARY = (25, 118, 210, 255)
GREEN = (67, 160, 71, 255)
RED = (229, 57, 53, 255)
ORANGE = (251, 140, 0, 255)
AMBER = (255, 179, 0, 255)
YELLOW_GREEN = (124, 179, 66, 255)
BLUE = (30, 136, 229, 255)
GREY_DARK = (66, 66, 66, 255)
GREY = (158, 158, 158, 255)
GREY_MID = (117, 117, 117, 255)
GREY_LIGHT = (224, 224, 224, 255)
WHITE = (255, 255, 255, 255)
PINK = (236, 64, 122, 255)

# Category colour and shape of the device icons (prefix of the type after device_icon_)
DEVICE_KIND = {
    "gw": ((126, 87, 194, 255), "circle"),       # gateways
    "wozaipad": ((94, 53, 177, 255), "rrect"),   # control pad
    "lc": ((230, 126, 34, 255), "tall"),         # locks
    "cm": ((0, 150, 136, 255), "ring"),          # camera / doorbell
    "sw": ((30, 136, 229, 255), "rrect"),        # switches
    "hm": ((244, 81, 30, 255), "diamond"),       # safety sensors
    "dm": ((244, 81, 30, 255), "diamond"),
    "gm": ((244, 81, 30, 255), "diamond"),
    "em": ((244, 81, 30, 255), "diamond"),
    "sd": ((244, 81, 30, 255), "diamond"),
    "wd": ((244, 81, 30, 255), "diamond"),
    "ic": ((63, 81, 181, 255), "wide"),          # curtains
    "temphumi": ((0, 172, 193, 255), "tri_up"),  # temperature and humidity
    "rc": ((124, 179, 66, 255), "tall"),         # remote control
    "bm": ((216, 27, 96, 255), "circle"),        # background music
    "lb": ((142, 36, 170, 255), "ring"),         # smart speakers
}

# Distinct hues for numbered scene slots
SCENE_HUES = [
    (239, 83, 80, 255), (255, 167, 38, 255), (102, 187, 106, 255),
    (41, 182, 246, 255), (126, 87, 194, 255), (236, 64, 122, 255),
]


def png_bytes(width, height, pixel):
    """pixel(x, y) -> (r, g, b, a). Returns the bytes of an RGBA PNG."""
    raw = bytearray()
    for y in range(height):
        raw.append(0)
        for x in range(width):
            raw.extend(pixel(x, y))

    def chunk(tag, data):
        body = tag + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)

    header = struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header)
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


CLEAR = (0, 0, 0, 0)


def inside(shape, x, y, w, h, level):
    """Whether pixel (x, y) of a w*h canvas lies in the shape. level (0..1) sizes level shapes."""
    cx, cy = (w - 1) / 2.0, (h - 1) / 2.0
    nx, ny = (x - cx) / (w / 2.0), (y - cy) / (h / 2.0)  # -1..1
    r2 = nx * nx + ny * ny
    if shape == "full":
        return True
    if shape == "circle":
        return r2 <= 0.81
    if shape == "ring":
        return 0.42 <= r2 <= 0.81
    if shape == "rrect":
        ax, ay = abs(nx), abs(ny)
        if ax > 0.85 or ay > 0.85:
            return False
        dx, dy = max(ax - 0.55, 0), max(ay - 0.55, 0)
        return dx * dx + dy * dy <= 0.09
    if shape == "panel":  # large picture: rounded rect almost filling the canvas
        ax, ay = abs(nx), abs(ny)
        if ax > 0.96 or ay > 0.96:
            return False
        dx, dy = max(ax - 0.88, 0) / 0.08, max(ay - 0.88, 0) / 0.08
        return dx * dx + dy * dy <= 1.0
    if shape == "tall":
        return abs(nx) <= 0.5 and abs(ny) <= 0.85
    if shape == "wide":
        return abs(nx) <= 0.85 and abs(ny) <= 0.45
    if shape == "square":
        return abs(nx) <= 0.6 and abs(ny) <= 0.6
    if shape == "diamond":
        return abs(nx) + abs(ny) <= 0.85
    if shape == "tri_up":
        return ny <= 0.7 and ny >= -0.7 and abs(nx) <= (ny + 0.7) / 1.4 * 0.8
    if shape == "tri_down":
        return ny >= -0.7 and ny <= 0.7 and abs(nx) <= (0.7 - ny) / 1.4 * 0.8
    if shape == "tri_left":
        return nx >= -0.6 and nx <= 0.4 and abs(ny) <= (nx + 0.6) * 0.7
    if shape == "tri_right":
        return nx <= 0.6 and nx >= -0.4 and abs(ny) <= (0.6 - nx) * 0.7
    if shape == "play":
        return nx >= -0.5 and nx <= 0.7 and abs(ny) <= (0.7 - nx) / 1.2 * 0.75
    if shape == "pause":
        return abs(ny) <= 0.7 and 0.15 <= abs(nx) <= 0.45
    if shape == "plus":
        return (abs(nx) <= 0.12 and abs(ny) <= 0.7) or (abs(ny) <= 0.12 and abs(nx) <= 0.7)
    if shape == "minus":
        return abs(ny) <= 0.12 and abs(nx) <= 0.7
    if shape == "dots":
        for ox in (-0.55, 0.0, 0.55):
            if (nx - ox) ** 2 + ny * ny <= 0.03:
                return True
        return False
    if shape == "battery":  # horizontal bar filled from the left to the level
        return abs(ny) <= 0.35 and -0.85 <= nx <= -0.85 + 1.7 * level
    if shape == "signal":  # vertical bar rising from the bottom to the level
        return abs(nx) <= 0.35 and 0.85 - 1.7 * level <= ny <= 0.85
    raise ValueError(shape)


def draw(name, size, shape, color, level=1.0, background=CLEAR):
    w, h = size

    def pixel(x, y):
        return color if inside(shape, x, y, w, h, level) else background

    path = os.path.join(MIPMAP_DIR, name + ".png")
    with open(path, "wb") as f:
        f.write(png_bytes(w, h, pixel))


ICON = (72, 72)        # 24dp at xxhdpi
BIG_ICON = (144, 144)  # 48dp
PICTURE = (480, 320)   # 160x107dp
STATUS = (360, 360)    # 120dp
BACKGROUND = (360, 640)


def lighten(c, f):
    return tuple(int(v + (255 - v) * f) for v in c[:3]) + (255,)


def spec(name):
    """(size, shape, colour, level, background) for a resource name."""
    if name.startswith("device_icon_"):
        kind = name[len("device_icon_"):].split("_")[0]
        color, shape = DEVICE_KIND.get(kind, (GREY, "rrect"))
        return BIG_ICON, shape, color, 1.0, CLEAR
    if name.startswith("image_device_add_"):
        parts = name[len("image_device_add_"):].split("_")
        color, _ = DEVICE_KIND.get(parts[0], (GREY, "rrect"))
        # step 1 and step 2 pictures of one device differ in shade
        step = parts[-1]
        return PICTURE, "panel", lighten(color, 0.55 if step == "1" else 0.3), 1.0, CLEAR
    if name.startswith("bg_temphumi_"):
        # full backgrounds behind white text: dark enough for it
        color = {"cold": (21, 101, 192, 255), "comfortable": (46, 125, 50, 255),
                 "hot": (198, 40, 40, 255)}[name.split("_")[-1]]
        return BACKGROUND, "full", color, 1.0, CLEAR
    if name.startswith("icon_main_tab_"):
        selected = not name.endswith("_n")
        tab = name[len("icon_main_tab_"):].replace("_n", "")
        shape = {"home": "tri_up", "device": "rrect", "automation": "diamond",
                 "autiomation": "diamond", "mine": "circle"}[tab]
        return ICON, shape, PRIMARY if selected else GREY, 1.0, CLEAR
    if name.startswith("icon_battery_"):
        level, color = {"empty": (0.1, RED), "low": (0.3, ORANGE), "normal": (0.55, AMBER),
                        "high": (0.8, YELLOW_GREEN), "full": (1.0, GREEN)}[name.split("_")[-1]]
        return ICON, "battery", color, level, CLEAR
    if name.startswith("icon_wifi_signal_"):
        level, color = {"low": (0.33, RED), "normal": (0.66, AMBER),
                        "high": (1.0, GREEN)}[name.split("_")[-1]]
        return ICON, "signal", color, level, CLEAR
    if name.startswith("icon_scene_switch") or name.startswith("icon_scene_sw_"):
        digits = "".join(ch for ch in name.split("_")[-1] if ch.isdigit()) or "1"
        return BIG_ICON, "circle", SCENE_HUES[(int(digits) - 1) % len(SCENE_HUES)], 1.0, CLEAR
    if name.startswith("icon_home_scene"):
        return BIG_ICON, "circle", SCENE_HUES[(int(name[-1]) - 1) % len(SCENE_HUES)], 1.0, CLEAR
    if name.startswith("icon_unlock_type_"):
        kind = name.split("_")[-1]
        shape, color = {"card": ("wide", (0, 137, 123, 255)), "fingerprint": ("ring", (94, 53, 177, 255)),
                        "password": ("diamond", BLUE), "phone": ("tall", ORANGE),
                        "realkey": ("tri_up", (141, 110, 99, 255))}[kind]
        return ICON, shape, color, 1.0, CLEAR
    if name.startswith("icon_xwmusic_"):
        rest = name[len("icon_xwmusic_"):]
        on_player = rest.startswith("player")  # the player screen is dark: light icons
        rest = rest.replace("playermode_", "mode_").replace("player_", "")
        base = WHITE if on_player else GREY_DARK
        if rest.startswith("like"):
            liked = rest.endswith("_s")
            return ICON, "circle" if liked else "ring", PINK if liked else (base if on_player else GREY), 1.0, CLEAR
        if rest == "play":
            return ICON, "play", base if on_player else PRIMARY, 1.0, CLEAR
        if rest == "pause":
            return ICON, "pause", base if on_player else PRIMARY, 1.0, CLEAR
        mode_shape = {"mode_list": "wide", "mode_one": "circle", "mode_random": "diamond",
                      "mode_recycle": "ring"}[rest]
        return ICON, mode_shape, base, 1.0, CLEAR
    if name.startswith("image_safety_"):
        state = name[len("image_safety_"):]
        color = {"as_usual": GREEN, "gas_leak": RED, "smoke": (109, 76, 65, 255),
                 "someone_pass": ORANGE, "water_inundate": BLUE,
                 "door_open": ORANGE, "door_close": GREEN,
                 "arm_open": ORANGE, "arm_close": GREEN, "arm_unknown": GREY}[state]
        shape = "ring" if state in ("door_open", "arm_open") else "circle"
        return STATUS, shape, color, 1.0, CLEAR
    fixed = {
        "ic_launcher": (BIG_ICON, "rrect", PRIMARY),
        "logo_share": (BIG_ICON, "rrect", PRIMARY),
        "default_avatar": (BIG_ICON, "circle", (189, 189, 189, 255)),
        "default_lock_key_avatar": (BIG_ICON, "circle", (176, 190, 197, 255)),
        "icon_device_unknown": (BIG_ICON, "rrect", GREY),
        "icon_add": (ICON, "plus", GREY_DARK),
        "icon_add_success": (STATUS, "circle", GREEN),
        "icon_add_failed": (STATUS, "circle", RED),
        "icon_add_scene": (ICON, "circle", ORANGE),
        "icon_add_timing": (ICON, "circle", BLUE),
        "icon_add_trigger": (ICON, "circle", (126, 87, 194, 255)),
        "icon_arrow_down": (ICON, "tri_down", GREY),
        "icon_back": (ICON, "tri_left", GREY_DARK),
        "icon_back_white": (ICON, "tri_left", WHITE),
        "icon_forward": (ICON, "tri_right", GREY),
        "icon_more": (ICON, "dots", GREY_DARK),
        "icon_more_white": (ICON, "dots", WHITE),
        "icon_config_add": (ICON, "plus", GREEN),
        "icon_config_delete": (ICON, "minus", RED),
        "icon_lock_backlock_s": (BIG_ICON, "square", ORANGE),
        "icon_lock_backlock_n": (BIG_ICON, "square", GREY),
        "icon_scene_blank": (BIG_ICON, "ring", GREY),
        "icon_selected_mark": (ICON, "circle", PRIMARY),
        "icon_unlock_success": (STATUS, "circle", GREEN),
        "icon_unlock_failed": (STATUS, "circle", RED),
        "image_player_default_bg": (BACKGROUND, "full", (38, 50, 56, 255)),
        "image_player_default_disk": (STATUS, "circle", (120, 144, 156, 255)),
        "image_scene_default": (PICTURE, "full", (63, 111, 181, 255)),
        "image_switch_button": (STATUS, "circle", GREEN),
        "image_switch_button_off": (STATUS, "circle", GREY),
        # video intercom screen (dark background): answer / speaker / unlock / hang up
        "icon_call_speaker_off": (BIG_ICON, "ring", WHITE),
        "icon_call_speaker_on": (BIG_ICON, "circle", WHITE),
        "icon_call_unlock": (BIG_ICON, "circle", BLUE),
        "icon_call_hangup": (BIG_ICON, "circle", RED),
    }
    if name in fixed:
        size, shape, color = fixed[name]
        return size, shape, color, 1.0, CLEAR
    raise KeyError("no placeholder rule for " + name)


def main(names):
    os.makedirs(MIPMAP_DIR, exist_ok=True)
    for name in names:
        size, shape, color, level, background = spec(name)
        draw(name, size, shape, color, level, background)
    print("wrote %d images to %s" % (len(names), MIPMAP_DIR))


# Every R.mipmap the code names, plus the ones the call layout uses.
NAMES = """
bg_temphumi_cold bg_temphumi_comfortable bg_temphumi_hot default_avatar default_lock_key_avatar
device_icon_bm_xw device_icon_cm_yk device_icon_dm_wl device_icon_em_wl device_icon_gm_hw
device_icon_gm_wl device_icon_gm_yq device_icon_gw_or device_icon_gw_th device_icon_gw_wl02
device_icon_gw_wl04 device_icon_gw_yq device_icon_gw_zig device_icon_hm_wl device_icon_ic_bt
device_icon_ic_wl device_icon_ic_wl2 device_icon_lb_tm device_icon_lb_xb device_icon_lc_ah
device_icon_lc_ay device_icon_lc_dt device_icon_lc_ls device_icon_rc_lg device_icon_sd_hw
device_icon_sd_wl device_icon_sw_lg1 device_icon_sw_lg2 device_icon_sw_lg3 device_icon_sw_lg4
device_icon_sw_or1 device_icon_sw_or3 device_icon_sw_wl4 device_icon_sw_wl5 device_icon_sw_wl6
device_icon_sw_wl7 device_icon_sw_wz1 device_icon_sw_wz2 device_icon_sw_wz3 device_icon_sw_wz4
device_icon_sw_wz5 device_icon_sw_wz6 device_icon_sw_yq1 device_icon_sw_yq2 device_icon_sw_yq3
device_icon_sw_yq4 device_icon_sw_yq5 device_icon_temphumi device_icon_wd_yq device_icon_wozaipad
ic_launcher icon_add icon_add_failed icon_add_scene icon_add_success icon_add_timing
icon_add_trigger icon_arrow_down icon_back icon_back_white icon_battery_empty icon_battery_full
icon_battery_high icon_battery_low icon_battery_normal icon_config_add icon_config_delete
icon_device_unknown icon_forward icon_home_scene1 icon_home_scene2 icon_home_scene3
icon_lock_backlock_n icon_lock_backlock_s icon_main_tab_autiomation_n icon_main_tab_automation
icon_main_tab_device icon_main_tab_device_n icon_main_tab_home icon_main_tab_home_n
icon_main_tab_mine icon_main_tab_mine_n icon_more icon_more_white icon_scene_blank
icon_scene_sw_lg1_1 icon_scene_sw_lg1_2 icon_scene_switch1 icon_scene_switch2 icon_scene_switch3
icon_scene_switch4 icon_scene_switch5 icon_scene_switch6 icon_scene_switch_rc_lg1
icon_scene_switch_rc_lg2 icon_scene_switch_rc_lg3 icon_scene_switch_rc_lg4 icon_scene_switch_rc_lg5
icon_selected_mark icon_unlock_failed icon_unlock_success icon_unlock_type_card
icon_unlock_type_fingerprint icon_unlock_type_password icon_unlock_type_phone
icon_unlock_type_realkey icon_wifi_signal_high icon_wifi_signal_low icon_wifi_signal_normal
icon_xwmusic_like icon_xwmusic_like_s icon_xwmusic_mode_list icon_xwmusic_mode_one
icon_xwmusic_mode_random icon_xwmusic_mode_recycle icon_xwmusic_pause icon_xwmusic_play
icon_xwmusic_player_like icon_xwmusic_player_like_s icon_xwmusic_player_pause
icon_xwmusic_player_play icon_xwmusic_playermode_list icon_xwmusic_playermode_one
icon_xwmusic_playermode_random icon_xwmusic_playermode_recycle
image_device_add_bm_xw_1 image_device_add_cm_yk_1 image_device_add_dm_wl_1 image_device_add_dm_wl_2
image_device_add_em_wl_1 image_device_add_em_wl_2 image_device_add_gm_wl_1 image_device_add_gm_wl_2
image_device_add_gm_yq_1 image_device_add_gm_yq_2 image_device_add_gw_or_1 image_device_add_gw_wl02_3
image_device_add_gw_yq_1 image_device_add_gw_zig_1 image_device_add_hm_wl_1 image_device_add_hm_wl_2
image_device_add_ic_bt_1 image_device_add_ic_wl2_1 image_device_add_ic_wl_1 image_device_add_lc_dt_1
image_device_add_lc_ls_1 image_device_add_rc_lg_1 image_device_add_rc_lg_2 image_device_add_sd_wl_1
image_device_add_sd_wl_2 image_device_add_sw_lg1_1 image_device_add_sw_lg1_2 image_device_add_sw_lg2_1
image_device_add_sw_lg2_2 image_device_add_sw_lg3_1 image_device_add_sw_lg3_2 image_device_add_sw_lg4_1
image_device_add_sw_lg4_2 image_device_add_sw_or2_1 image_device_add_sw_or2_2 image_device_add_sw_or3_1
image_device_add_sw_or3_2 image_device_add_sw_wl01_1 image_device_add_sw_wl02_1 image_device_add_sw_wl03_1
image_device_add_sw_wl04_1 image_device_add_sw_wl04_2 image_device_add_sw_wl05_1 image_device_add_sw_wl05_2
image_device_add_sw_wl06_1 image_device_add_sw_wl06_2 image_device_add_sw_wl07_1 image_device_add_sw_wl07_2
image_device_add_sw_wz1_1 image_device_add_sw_wz2_1 image_device_add_sw_wz3_1 image_device_add_sw_wz4_1
image_device_add_sw_wz5_1 image_device_add_sw_wz6_1 image_device_add_sw_yq1_1 image_device_add_sw_yq2_1
image_device_add_sw_yq3_1 image_device_add_sw_yq4_1 image_device_add_sw_yq4_2 image_device_add_wd_yq_1
image_device_add_wd_yq_2 image_player_default_bg image_player_default_disk image_safety_arm_close
image_safety_arm_open image_safety_arm_unknown image_safety_as_usual image_safety_door_close
image_safety_door_open image_safety_gas_leak image_safety_smoke image_safety_someone_pass
image_safety_water_inundate image_scene_default image_switch_button image_switch_button_off logo_share
icon_call_speaker_off icon_call_speaker_on icon_call_unlock icon_call_hangup
""".split()

if __name__ == "__main__":
    main(sys.argv[1:] or NAMES)
